package com.bradato.sdk.search.facet;

import java.util.Date;

/**
 * A bucket for one field value (a string, number, date, point, ...).
 */
public class TermFacetBucket extends FacetBucket {

    private static final long serialVersionUID = 1L;

    private final Object value;

    public TermFacetBucket(Object value, long count) {
        super(count);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /** The value as a number: a date as epoch milliseconds, text parsed. */
    public long longValue() {
        if (value instanceof Number) {
            // Fractions are dropped: a Double of 2.9 gives 2.
            return ((Number) value).longValue();
        } else if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        // Any other value goes through its text, so a non-numeric value, or null read as "null",
        // throws NumberFormatException.
        return Long.parseLong(String.valueOf(value));
    }

    @Override
    public String getLabel() {
        return String.valueOf(value);
    }

    @Override
    public Comparable<?> getSortValue() {
        // Values that are not Comparable, such as points, sort by their label text.
        return (value instanceof Comparable) ? (Comparable<?>) value : getLabel();
    }
}
