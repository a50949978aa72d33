package com.bradato.platform.perfmon.derived;

import com.bradato.platform.perfmon.model.MetricData;

/**
 * How fast a running total grows, per second, added up over a metric's instances (see
 * {@link AbstractAcrossDimension} for the parameters); for example the queries per second of
 * the cluster from the query count of each node. An instance whose total went down (its process
 * restarted) is left out of that round.
 */
public class Velocity extends AbstractAcrossDimension {

    @Override
    protected double value(MetricData data) {
        // Each instance's own rate; NaN after a restart or with one value, so it is left out of
        // the sum.
        return perSecond(data);
    }

    @Override
    protected double combine(double result, double value) {
        return result + value;
    }

    @Override
    protected String units(String sourceUnits) {
        // "Queries" becomes "Queries Per Second"; missing units stay null.
        return sourceUnits == null ? null : sourceUnits + " Per Second";
    }
}
