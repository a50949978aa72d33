package com.bradato.platform.perfmon.derived;

import com.bradato.platform.perfmon.model.MetricData;

/**
 * The sum of the latest values of a metric's instances (see {@link AbstractAcrossDimension} for
 * the parameters); for example the queries of all nodes.
 */
public class SumAcrossDimension extends AbstractAcrossDimension {

    @Override
    protected double value(MetricData data) {
        // An instance without values gives NaN and is left out of the sum.
        return last(data);
    }

    @Override
    protected double combine(double result, double value) {
        return result + value;
    }
}
