package com.bradato.sdk.search.facet;

import com.bradato.sdk.search.fields.FieldExpression;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Facets a date field into time buckets. The engine picks, among the candidate intervals, one that
 * fits the values into at most the maximum bucket count; without intervals it chooses from a
 * standard set (1, 2, 5, ... seconds up to 100 years).
 */
public class DateFacetRequest extends FacetRequest {

    private static final long serialVersionUID = 1L;

    public enum DateFacetResolution {
        MILLISECOND,
        SECOND,
        MINUTE,
        HOUR,
        DAY,
        WEEK,
        MONTH,
        YEAR
    }

    /** A candidate bucket size: a number of resolution units. */
    public static class DateFacetInterval implements Serializable {

        private static final long serialVersionUID = 1L;

        private final DateFacetResolution resolution;
        private final int step;

        /**
         * The step is stored as given. Zero or negative steps are not checked.
         */
        public DateFacetInterval(DateFacetResolution resolution, int step) {
            this.resolution = resolution;
            this.step = step;
        }

        public DateFacetResolution getResolution() {
            return resolution;
        }

        public int getStep() {
            return step;
        }

        @Override
        public String toString() {
            return step + " " + resolution;
        }
    }

    /**
     * Candidates keep the order they were added in. Duplicates are kept.
     */
    private final ArrayList<DateFacetInterval> intervals = new ArrayList<DateFacetInterval>();

    public DateFacetRequest(String field) {
        super(field);
    }

    public DateFacetRequest(FieldExpression field) {
        super(field);
    }

    public void addInterval(DateFacetResolution resolution, int step) {
        intervals.add(new DateFacetInterval(resolution, step));
    }

    /** The candidate intervals; empty for the standard set. */
    public List<DateFacetInterval> getIntervals() {
        // Returns the live list, so changes made through it change the request.
        return intervals;
    }
}
