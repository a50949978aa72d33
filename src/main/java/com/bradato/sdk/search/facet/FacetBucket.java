package com.bradato.sdk.search.facet;

import java.io.Serializable;

/**
 * One value of a facet and the number of matching documents that have it.
 */
public abstract class FacetBucket implements Serializable {

    private static final long serialVersionUID = 1L;

    private long count;

    protected FacetBucket(long count) {
        this.count = count;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    /** The text shown for the bucket. */
    public abstract String getLabel();

    /**
     * The value buckets are ordered by; buckets of one facet with equal sort values are the same
     * bucket, so merged facets add up their counts.
     */
    public abstract Comparable<?> getSortValue();

    /**
     * Compares the sort values of two buckets; values of different types compare by their text.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(FacetBucket a, FacetBucket b) {
        Comparable x = a.getSortValue();
        Comparable y = b.getSortValue();
        if (x == null || y == null) {
            // Null sort values come before any non-null value. Two nulls are equal.
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        // Integer 10 and Long 9 are not the same kind and fall back to text, so "10" sorts before
        // "9".
        if (x.getClass() == y.getClass() || (x instanceof Number && y instanceof Number && sameKind(x, y))) {
            return x.compareTo(y);
        }
        return x.toString().compareTo(y.toString());
    }

    private static boolean sameKind(Object x, Object y) {
        // True only when one class is the other or a subclass of it.
        return x.getClass().isAssignableFrom(y.getClass()) || y.getClass().isAssignableFrom(x.getClass());
    }

    @Override
    public String toString() {
        return getLabel() + " (" + count + ")";
    }
}
