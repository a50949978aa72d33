package com.bradato.sdk.search.facet;

import java.util.Date;

/**
 * A bucket for a range of values. The ordinal is the position of the range in the request, which
 * orders the buckets; buckets without one (such as date intervals) are ordered by their minimum.
 */
public class RangeFacetBucket extends FacetBucket {

    private static final long serialVersionUID = 1L;

    private final String label;
    private final Object minValue;
    private final Object maxValue;
    /**
     * -1 means no ordinal. Any value of 0 or more orders the bucket by that value instead of by
     * its minimum.
     */
    private int ordinal = -1;

    public RangeFacetBucket(FacetRange range, long count) {
        // This takes the label and bounds of the range. The ordinal stays -1.
        this(range.getLabel(), range.getMinValue(), range.getMaxValue(), count);
    }

    public RangeFacetBucket(FacetRange range, long count, int ordinal) {
        this(range, count);
        this.ordinal = ordinal;
    }

    public RangeFacetBucket(String label, Date minValue, Date maxValue, long count) {
        // The casts select the private Object constructor. Without them this call would resolve to
        // this same constructor.
        this(label, (Object) minValue, (Object) maxValue, count);
    }

    private RangeFacetBucket(String label, Object minValue, Object maxValue, long count) {
        super(count);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public String getLabel() {
        return label;
    }

    /** A Number, a Date or null (open). */
    public Object getMinValue() {
        return minValue;
    }

    /** A Number, a Date or null (open). */
    public Object getMaxValue() {
        return maxValue;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public Comparable<?> getSortValue() {
        // An ordinal that was set wins, even over a minimum that could be compared.
        if (ordinal >= 0) {
            return Integer.valueOf(ordinal);
        }
        // An open minimum is null and not Comparable, so that bucket sorts by its label.
        return (minValue instanceof Comparable) ? (Comparable<?>) minValue : label;
    }
}
