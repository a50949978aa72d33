/*
 * Stores a labelled range whose bounds are kept as Object, and the Number and Date overloads
 * decide what can be put in them. A bound that stays null leaves that side open. equals and
 * hashCode compare the label and both bounds, and toString prints the range in bracket notation.
 */
package com.bradato.sdk.search.facet;

import java.io.Serializable;
import java.util.Date;

/**
 * A labelled range of numbers or dates, from the minimum (included) to the maximum (excluded); a
 * null bound leaves that side open.
 */
public class FacetRange implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Shared zero-length array; it holds no elements, so it can be handed out repeatedly without
     * copying.
     */
    public static final FacetRange[] EMPTY_ARRAY = new FacetRange[0];

    private final String label;
    /**
     * The bounds are not final, so a range built from a label alone can be given its bounds later
     * through the setters.
     */
    private Object minValue;
    private Object maxValue;

    public FacetRange(String label) {
        this.label = label;
    }

    public FacetRange(String label, Number minValue, Number maxValue) {
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public FacetRange(String label, Date minValue, Date maxValue) {
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public String getLabel() {
        return label;
    }

    /** A Number, a Date or null. */
    public Object getMinValue() {
        return minValue;
    }

    public void setMinValue(Number minValue) {
        this.minValue = minValue;
    }

    public void setMinValue(Date minValue) {
        this.minValue = minValue;
    }

    /** A Number, a Date or null. */
    public Object getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Number maxValue) {
        this.maxValue = maxValue;
    }

    public void setMaxValue(Date maxValue) {
        this.maxValue = maxValue;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof FacetRange)) {
            return false;
        }
        FacetRange o = (FacetRange) other;
        // The label takes part in equality, so two ranges with the same bounds but different
        // labels are not equal.
        return equal(label, o.label) && equal(minValue, o.minValue) && equal(maxValue, o.maxValue);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Multiplying only the maximum's hash by 31 keeps the bounds apart: without it, XOR would
        // give [1, 5) and [5, 1) the same hash.
        return (label != null ? label.hashCode() : 0) ^ (minValue != null ? minValue.hashCode() : 0)
            ^ (maxValue != null ? 31 * maxValue.hashCode() : 0);
    }

    @Override
    public String toString() {
        // "[" marks the included minimum and "}" the excluded maximum, and a null bound prints as
        // "*": label "cheap" with max 10 and no min gives "cheap [* TO 10}".
        return label + " [" + (minValue != null ? minValue : "*") + " TO " + (maxValue != null ? maxValue : "*") + "}";
    }
}
