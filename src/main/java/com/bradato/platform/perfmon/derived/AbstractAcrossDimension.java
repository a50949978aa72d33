package com.bradato.platform.perfmon.derived;

import com.bradato.platform.perfmon.model.DerivedMetricDefinition;
import com.bradato.platform.perfmon.model.MetricData;
import com.bradato.platform.perfmon.model.MetricInstance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Combines the values of the instances of one metric across the values of a dimension.
 * Parameters:
 * <ul>
 * <li><code>sourceName</code>: the metric combined;</li>
 * <li><code>dimension</code> (optional): only instances that have this dimension are combined;</li>
 * <li><code>dimensionValue</code> (optional): only instances whose dimension has this value are
 * combined, and the result has it too;</li>
 * <li><code>groupBy</code> (optional): one result per value of this dimension, which the result
 * has; without it there is one result for all instances;</li>
 * <li><code>sourceDimensionsToCopy</code> (optional): comma separated dimensions copied from the
 * combined instances to the result.</li>
 * </ul>
 */
public abstract class AbstractAcrossDimension extends DerivedMetric {

    /** @return the value an instance adds, NaN to leave it out */
    protected abstract double value(MetricData data);

    /** @return the combination of a result so far and one more value */
    protected abstract double combine(double result, double value);

    /** @return the units of the result from those of the source */
    protected String units(String sourceUnits) {
        return sourceUnits;
    }

    @Override
    public void init(DerivedMetricDefinition def) {
        super.init(def);
        // Read here so a definition without sourceName fails with IllegalArgumentException when it
        // is registered, not on every round.
        param("sourceName");
    }

    @Override
    public void evaluate(Context ctx) {
        String sourceName = param("sourceName");
        String dimension = optionalParam("dimension");
        String dimensionValue = optionalParam("dimensionValue");
        String groupBy = optionalParam("groupBy");
        String toCopy = optionalParam("sourceDimensionsToCopy");

        Map<String, List<MetricInstance>> groups = new LinkedHashMap<String, List<MetricInstance>>();
        for (MetricInstance mi : ctx.getInstances(sourceName)) {
            Map<String, String> dims = mi.getDimensions();
            // With no dimension every instance is kept; dimensionValue without dimension filters
            // nothing.
            if (dimension != null && (!dims.containsKey(dimension) || (dimensionValue != null && !dimensionValue.equals(dims.get(dimension))))) {
                continue;
            }
            // Without groupBy all instances share the one group ""; with it, an instance lacking
            // that dimension is left out.
            String group = groupBy == null ? "" : dims.get(groupBy);
            if (group == null) {
                continue;
            }
            List<MetricInstance> list = groups.get(group);
            if (list == null) {
                list = new ArrayList<MetricInstance>();
                groups.put(group, list);
            }
            list.add(mi);
        }

        for (Map.Entry<String, List<MetricInstance>> group : groups.entrySet()) {
            // A group is recorded when any of its instances got a new value, and then from the
            // latest values of all of them.
            boolean updated = false;
            double result = Double.NaN;
            Map<String, String> dims = new LinkedHashMap<String, String>();
            for (MetricInstance mi : group.getValue()) {
                updated |= ctx.isUpdated(mi);
                double v = value(ctx.getLastData(mi));
                if (!Double.isNaN(v)) {
                    // The first value that is not NaN starts the result; when all are NaN the
                    // result stays NaN and record only registers the instance.
                    result = Double.isNaN(result) ? v : combine(result, v);
                }
                if (toCopy != null) {
                    for (String d : toCopy.split(",")) {
                        String val = mi.getDimensions().get(d.trim());
                        // When instances differ in a copied dimension, the first one listed wins.
                        if (val != null && !dims.containsKey(d.trim())) {
                            dims.put(d.trim(), val);
                        }
                    }
                }
            }
            if (!updated) {
                continue;
            }
            // Put after copying, so groupBy and dimensionValue override a copied dimension of the
            // same name.
            if (groupBy != null) {
                dims.put(groupBy, group.getKey());
            }
            if (dimension != null && dimensionValue != null) {
                dims.put(dimension, dimensionValue);
            }
            // A group is never empty, as it is created with its first instance.
            MetricInstance first = group.getValue().get(0);
            ctx.record(output(first.getMetric(), units(first.getMetric().getUnits()), dims), result);
        }
    }
}
