package com.bradato.platform.perfmon.derived;

import com.bradato.platform.perfmon.model.MetricData;
import com.bradato.platform.perfmon.model.MetricInstance;

/**
 * How much one running total grew for each unit the other grew, between their two latest values
 * (see {@link AbstractBinaryDerivedMetric}); for example the average latency of the latest
 * queries, from total latency and total queries. When the second operand is a time in
 * milliseconds, the result is per second: messages per second of processing time from messages
 * and processing time; a time that did not grow (a fast or idle stage) counts as the one
 * millisecond it is measured in, so the rate stays one of speed while busy.
 */
public class BinaryVelocityTrend extends AbstractBinaryDerivedMetric {

    @Override
    protected double compute(MetricData op1, MetricData op2, MetricInstance op2Instance) {
        double d1 = delta(op1);
        double d2 = delta(op2);
        boolean milliseconds = "Milliseconds".equals(op2Instance.getMetric().getUnits());
        // Only for milliseconds: 5 messages over 0 ms count as 5 / 1 * 1000 = 5000 per second.
        if (d2 == 0 && milliseconds) {
            d2 = 1;
        }
        // A total that went down, or a second operand that did not grow, gives NaN, not a negative
        // or infinite rate.
        if (Double.isNaN(d1) || Double.isNaN(d2) || d1 < 0 || d2 <= 0) {
            return Double.NaN;
        }
        double res = d1 / d2;
        // 30 messages over 200 ms are 0.15 per ms, 150 per second.
        return milliseconds ? res * 1000.0 : res;
    }
}
