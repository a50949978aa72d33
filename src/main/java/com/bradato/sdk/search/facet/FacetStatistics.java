package com.bradato.sdk.search.facet;

import java.io.Serializable;

/**
 * Statistics of the values of a facet: how many, the smallest and largest (a Long or a Double,
 * null when unknown), their sum and the sum of their squares.
 */
public class FacetStatistics implements Serializable {

    private static final long serialVersionUID = 1L;

    private long count;
    /**
     * Min and max stay null until set or folded in from statistics that have them.
     */
    private Number min;
    private Number max;
    private double sum;
    private double sumOfSquares;

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public Number getMin() {
        return min;
    }

    public void setMin(long min) {
        this.min = Long.valueOf(min);
    }

    public void setMin(double min) {
        this.min = Double.valueOf(min);
    }

    public Number getMax() {
        return max;
    }

    public void setMax(long max) {
        this.max = Long.valueOf(max);
    }

    public void setMax(double max) {
        this.max = Double.valueOf(max);
    }

    public double getSum() {
        return sum;
    }

    public void setSum(double sum) {
        this.sum = sum;
    }

    public double getSumOfSquares() {
        return sumOfSquares;
    }

    public void setSumOfSquares(double sumOfSquares) {
        this.sumOfSquares = sumOfSquares;
    }

    /**
     * Folds in the statistics of other values (such as another partition's): counts and sums are
     * added, the minimum and maximum widened. A null argument changes nothing.
     */
    public void add(FacetStatistics other) {
        if (other == null) {
            return;
        }
        // Counts and sums simply add: partitions of 3 and 4 values give a count of 7.
        count += other.count;
        sum += other.sum;
        sumOfSquares += other.sumOfSquares;
        // A null on the other side keeps ours; a null on our side takes theirs. The max follows
        // the same rule.
        if (other.min != null && (min == null || compare(other.min, min) < 0)) {
            min = other.min;
        }
        if (other.max != null && (max == null || compare(other.max, max) > 0)) {
            max = other.max;
        }
    }

    private static int compare(Number a, Number b) {
        // Two Longs are compared as longs, so large values beyond double precision keep their
        // order. Any Double compares both as doubles: Long 5 against Double 4.5 is 5.0 > 4.5.
        if (a instanceof Long && b instanceof Long) {
            return Long.compare(a.longValue(), b.longValue());
        }
        return Double.compare(a.doubleValue(), b.doubleValue());
    }

    @Override
    public String toString() {
        return "count=" + count + ", min=" + min + ", max=" + max + ", sum=" + sum + ", sumOfSquares=" + sumOfSquares;
    }
}
