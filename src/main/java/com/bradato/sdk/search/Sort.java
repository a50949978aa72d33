/*
 * Holds one sort level as an immutable value: constructors fill in a missing direction or null
 * placement, so neither is ever null afterwards. equals and hashCode compare the expression,
 * direction and null placement together. isRelevancySort recognises relevancy only when the
 * expression is a stored field named ".score", which the string constructor and relevancySort
 * build.
 */
package com.bradato.sdk.search;

import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.StoredField;

import java.io.Serializable;

/**
 * One level of a result order: a field expression, its direction and where documents without a
 * value go. Sorting on the field ".score" is sorting by relevancy.
 */
public class Sort implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String RELEVANCY_FIELD = ".score";

    public enum SortOrder {
        ASCENDING,
        DESCENDING
    }

    /** Where documents without a value sort. */
    public enum NullSortOrder {
        /** Last when ascending, first when descending. */
        DEFAULT,
        FIRST,
        LAST
    }

    private final FieldExpression field;
    private final SortOrder order;
    private final NullSortOrder nullOrder;

    public Sort(FieldExpression field, SortOrder order, NullSortOrder nullOrder) {
        this.field = field;
        // Replacing null with ASCENDING and DEFAULT here keeps both fields non-null, which
        // hashCode relies on when it calls order.hashCode() and nullOrder.hashCode() without
        // checks.
        this.order = order != null ? order : SortOrder.ASCENDING;
        this.nullOrder = nullOrder != null ? nullOrder : NullSortOrder.DEFAULT;
    }

    public Sort(FieldExpression field, SortOrder order) {
        this(field, order, NullSortOrder.DEFAULT);
    }

    /** Sorts on a stored field. */
    public Sort(String field, SortOrder order) {
        // Wrapping the name in a StoredField is what lets isRelevancySort recognise new
        // Sort(".score", order) as a relevancy sort.
        this(new StoredField(field), order, NullSortOrder.DEFAULT);
    }

    /** Highest relevancy first. */
    public static Sort relevancySort() {
        return new Sort(RELEVANCY_FIELD, SortOrder.DESCENDING);
    }

    public FieldExpression getField() {
        return field;
    }

    public SortOrder getOrder() {
        return order;
    }

    public NullSortOrder getNullOrder() {
        return nullOrder;
    }

    public boolean isAscending() {
        return order == SortOrder.ASCENDING;
    }

    public boolean isDescending() {
        return order == SortOrder.DESCENDING;
    }

    public boolean isRelevancySort() {
        // Only a StoredField qualifies; any other FieldExpression type is not a relevancy sort,
        // even one whose text is ".score".
        return field instanceof StoredField && RELEVANCY_FIELD.equals(((StoredField) field).getFieldName());
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Sort)) {
            return false;
        }
        Sort o = (Sort) other;
        return order == o.order && nullOrder == o.nullOrder && (field == null ? o.field == null : field.equals(o.field));
    }

    @Override
    public int hashCode() {
        return (field != null ? field.hashCode() : 0) ^ order.hashCode() ^ (31 * nullOrder.hashCode());
    }

    @Override
    public String toString() {
        // The NULLS suffix is written only for a non-default placement, so DESCENDING with FIRST
        // ends in "DESCENDING NULLS FIRST", while DEFAULT adds nothing.
        return field + " " + order + (nullOrder != NullSortOrder.DEFAULT ? " NULLS " + nullOrder : "");
    }
}
