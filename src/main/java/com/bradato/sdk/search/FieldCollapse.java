package com.bradato.sdk.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Collapses results that share a field value into one result per value, keeping up to rows
 * documents of each group in the group's own sort order.
 */
public class FieldCollapse implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Mode {
        /** The best document of each group, with the rest rolled up under it. */
        DEFAULT,
        /** One result per group holding the group's documents as children. */
        TWO_DIMENSIONAL
    }

    private final String field;
    /**
     * One row per group by default, so only the representative document of each group comes back.
     */
    private int rows = 1;
    /**
     * Final, and getSort hands out this same list, so callers can add to it directly.
     */
    private final ArrayList<Sort> sort = new ArrayList<Sort>();
    private boolean facet;
    private Mode mode = Mode.DEFAULT;

    public FieldCollapse(String field) {
        this.field = field;
    }

    /**
     * A null mode falls back to DEFAULT through setMode.
     */
    public FieldCollapse(String field, int rows, Mode mode) {
        this(field);
        this.rows = rows;
        setMode(mode);
    }

    public String getField() {
        return field;
    }

    /** Documents returned per group, the representative one included. */
    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    /** The order within each group; empty for relevancy. */
    public List<Sort> getSort() {
        return sort;
    }

    public void addSort(Sort s) {
        sort.add(s);
    }

    /** True when facets count every document of a group, not only the representative. */
    public boolean isFacet() {
        return facet;
    }

    public void setFacet(boolean facet) {
        this.facet = facet;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode != null ? mode : Mode.DEFAULT;
    }

    @Override
    public String toString() {
        // For example "COLLAPSE(site, rows=3, TWO_DIMENSIONAL)"; the sort part appears only when a
        // sort was added.
        return "COLLAPSE(" + field + ", rows=" + rows + ", " + mode + (sort.isEmpty() ? "" : ", sort=" + sort) + ")";
    }
}
