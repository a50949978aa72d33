package com.bradato.platform.perfmon.derived;

import com.bradato.platform.perfmon.model.DerivedMetricDefinition;
import com.bradato.platform.perfmon.model.MetricData;
import com.bradato.platform.perfmon.model.MetricInstance;
import com.bradato.util.ObjectUtils;

/**
 * For a running total of milliseconds (<code>sourceName</code>), the percent of the time between
 * its two latest values that it grew by: for example the percent of the time a component was
 * busy, from its processing time. One result per instance of the source, with its dimensions.
 */
public class PercentOfPeriod extends DerivedMetric {

    /**
     * @param name the name of the derived metric
     * @param sourceName the running total of milliseconds
     * @return the definition of the percent of the period of the source
     */
    public static DerivedMetricDefinition createdDerivedDefinition(String name, String sourceName) {
        // The class name is what the monitor instantiates by reflection; sourceName is the only
        // parameter.
        return new DerivedMetricDefinition(name, PercentOfPeriod.class.getName(), ObjectUtils.<String, String>newMap("sourceName", sourceName));
    }

    @Override
    public void init(DerivedMetricDefinition def) {
        super.init(def);
        param("sourceName");
    }

    @Override
    public void evaluate(Context ctx) {
        for (MetricInstance mi : ctx.getInstances(param("sourceName"))) {
            // An instance without a new value this round records nothing, not even a repeat.
            if (!ctx.isUpdated(mi)) {
                continue;
            }
            // 2500 ms grown over 10000 ms make perSecond 250, recorded as 25 percent; after a
            // restart it is NaN and only registers.
            MetricData data = ctx.getLastData(mi);
            // milliseconds grown per second of time, as a percent: 1000 ms a second is 100
            ctx.record(output(mi.getMetric(), "Percent", mi.getDimensions()), perSecond(data) / 10.0);
        }
    }
}
