package com.bradato.platform.perfmon.derived;

import com.bradato.platform.perfmon.model.DerivedMetricDefinition;
import com.bradato.platform.perfmon.model.MetricData;
import com.bradato.platform.perfmon.model.MetricInstance;

import java.util.List;
import java.util.Map;

/**
 * Combines two metrics, <code>op1Name</code> and <code>op2Name</code>. With dimensions in the
 * definition, the instances of both that have those dimensions are combined into one result with
 * them; without, each instance of the first is combined with the instance of the second that has
 * the same dimensions, into a result with those dimensions.
 */
public abstract class AbstractBinaryDerivedMetric extends DerivedMetric {

    /**
     * @param op1 the latest values of the first operand's instance
     * @param op2 the latest values of the second operand's instance
     * @param op2Instance the second operand's instance
     * @return the result, NaN when there is none
     */
    protected abstract double compute(MetricData op1, MetricData op2, MetricInstance op2Instance);

    /** @return the units of the result from those of the first operand */
    protected String units(String op1Units) {
        return op1Units;
    }

    @Override
    public void init(DerivedMetricDefinition def) {
        super.init(def);
        param("op1Name");
        param("op2Name");
    }

    @Override
    public void evaluate(Context ctx) {
        Map<String, String> fixed = definition.getDimensions();
        List<MetricInstance> op2s = ctx.getInstances(param("op2Name"));
        for (MetricInstance op1 : ctx.getInstances(param("op1Name"))) {
            // matches with null dimensions accepts every instance.
            if (!matches(op1, fixed)) {
                continue;
            }
            MetricInstance op2 = null;
            for (MetricInstance candidate : op2s) {
                // With fixed dimensions the first op2 instance that has them is used; without,
                // only one whose dimensions equal op1's exactly.
                if (fixed != null ? matches(candidate, fixed) : candidate.getDimensions().equals(op1.getDimensions())) {
                    op2 = candidate;
                    break;
                }
            }
            // An op1 instance without a matching op2 gives nothing; otherwise a result is recorded
            // when either operand got a new value.
            if (op2 == null || !(ctx.isUpdated(op1) || ctx.isUpdated(op2))) {
                continue;
            }
            double v = compute(ctx.getLastData(op1), ctx.getLastData(op2), op2);
            ctx.record(output(op1.getMetric(), units(op1.getMetric().getUnits()), fixed != null ? fixed : op1.getDimensions()), v);
            if (fixed != null) {
                // With fixed dimensions every result goes to the same output instance, so only the
                // first op1 instance that gets this far is recorded.
                break;
            }
        }
    }
}
