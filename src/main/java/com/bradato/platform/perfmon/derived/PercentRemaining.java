package com.bradato.platform.perfmon.derived;

import com.bradato.platform.perfmon.model.MetricData;
import com.bradato.platform.perfmon.model.MetricInstance;

/**
 * The percent of the second operand left over by the first (see
 * {@link AbstractBinaryDerivedMetric}): 100 minus the first as a percent of the second; for
 * example free space from used space and size.
 */
public class PercentRemaining extends PercentOf {

    @Override
    protected double compute(MetricData op1, MetricData op2, MetricInstance op2Instance) {
        // 25 used of 200 gives 100 - 12.5 = 87.5; a NaN percent stays NaN. Units stay Percent.
        return 100.0 - percent(op1, op2);
    }
}
