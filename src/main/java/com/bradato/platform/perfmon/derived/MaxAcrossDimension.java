package com.bradato.platform.perfmon.derived;

import com.bradato.platform.perfmon.model.MetricData;

/**
 * The largest of the latest values of a metric's instances (see {@link AbstractAcrossDimension}
 * for the parameters); for example the CPU of the busiest host.
 */
public class MaxAcrossDimension extends AbstractAcrossDimension {

    @Override
    protected double value(MetricData data) {
        // An instance without values gives NaN and is left out of the max.
        return last(data);
    }

    @Override
    protected double combine(double result, double value) {
        return Math.max(result, value);
    }
}
