package com.bradato.platform.perfmon.derived;

import com.bradato.platform.perfmon.model.MetricData;
import com.bradato.platform.perfmon.model.MetricInstance;

/**
 * The first operand minus the second (see {@link AbstractBinaryDerivedMetric}); for example
 * free space as size minus used space.
 */
public class Difference extends AbstractBinaryDerivedMetric {

    @Override
    protected double compute(MetricData op1, MetricData op2, MetricInstance op2Instance) {
        // A side without values makes the result NaN, so the instance is only registered.
        return last(op1) - last(op2);
    }
}
