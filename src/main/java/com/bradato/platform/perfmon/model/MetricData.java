package com.bradato.platform.perfmon.model;

import java.io.Serializable;

/**
 * Sampled values of one metric instance, oldest first, each with its time in milliseconds.
 */
public class MetricData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long[] times;
    private final double[] values;

    public MetricData(long[] times, double[] values) {
        // Each time pairs with the value at the same index, so the lengths must match.
        if (times.length != values.length) {
            throw new IllegalArgumentException("times and values differ in length");
        }
        // The arrays are stored and returned as they are, so changes to them show through this
        // object.
        this.times = times;
        this.values = values;
    }

    public long[] getTimes() {
        return times;
    }

    public double[] getValues() {
        return values;
    }
}
