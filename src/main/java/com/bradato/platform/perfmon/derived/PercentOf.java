package com.bradato.platform.perfmon.derived;

import com.bradato.platform.perfmon.model.MetricData;
import com.bradato.platform.perfmon.model.MetricInstance;

/**
 * The first operand as a percent of the second (see {@link AbstractBinaryDerivedMetric}); for
 * example used space as a percent of size.
 */
public class PercentOf extends AbstractBinaryDerivedMetric {

    @Override
    protected double compute(MetricData op1, MetricData op2, MetricInstance op2Instance) {
        return percent(op1, op2);
    }

    /** @return op1 as a percent of op2, NaN when op2 is 0 */
    static double percent(MetricData op1, MetricData op2) {
        double whole = last(op2);
        // 25 of 200 gives 12.5; a whole of 0 gives NaN instead of an infinite percent.
        return whole == 0 ? Double.NaN : 100.0 * last(op1) / whole;
    }

    @Override
    protected String units(String op1Units) {
        // Always Percent, whatever the first operand's units.
        return "Percent";
    }
}
