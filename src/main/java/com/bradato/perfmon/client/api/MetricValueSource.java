package com.bradato.perfmon.client.api;

/**
 * Reads the current value of one metric instance; the performance monitor calls it each time it
 * samples the instance.
 */
public interface MetricValueSource {

    /** @return the current value, or NaN when it can not be read now */
    double getValue();
}
