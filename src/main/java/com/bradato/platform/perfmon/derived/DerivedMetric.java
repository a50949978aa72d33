package com.bradato.platform.perfmon.derived;

import com.bradato.platform.perfmon.model.DerivedMetricDefinition;
import com.bradato.platform.perfmon.model.Metric;
import com.bradato.platform.perfmon.model.MetricData;
import com.bradato.platform.perfmon.model.MetricInstance;

import java.util.List;
import java.util.Map;

/**
 * Computes a derived metric, as named by a {@link DerivedMetricDefinition}, from the values the
 * performance monitor recorded. The monitor evaluates each derived metric after every sampling
 * round; a derived value is recorded only when one of the instances it is computed from got a
 * new value in that round, so derived values follow the pace of their sources. Its instances
 * are handed to the monitor even without a value (NaN), so they exist as soon as their sources do.
 */
public abstract class DerivedMetric {

    /** What the monitor offers a derived metric while it is evaluated. */
    public interface Context {

        /** @return the instances of a metric, sampled or derived, with their ids */
        List<MetricInstance> getInstances(String metricName);

        /** @return the latest two values of the instance, oldest first; fewer when it has fewer */
        MetricData getLastData(MetricInstance instance);

        /** @return true when the instance got a new value in this round */
        boolean isUpdated(MetricInstance instance);

        /** Records a value of a derived instance, registering the instance when it is new; NaN only registers it. */
        void record(MetricInstance instance, double value);
    }

    /**
     * Set by init; param, optionalParam and output read it, so init runs before evaluate.
     */
    protected DerivedMetricDefinition definition;

    /**
     * @throws IllegalArgumentException when a parameter the metric needs is missing
     */
    public void init(DerivedMetricDefinition def) {
        // Subclasses call this first, then param for each required parameter, so a missing one
        // fails here.
        this.definition = def;
    }

    public DerivedMetricDefinition getDefinition() {
        return definition;
    }

    /** Computes the metric's values of this round and records them. */
    public abstract void evaluate(Context ctx);

    /** @return the parameter, which must be given */
    protected String param(String name) {
        // A parameter mapped to null counts as missing.
        String v = definition.getParameters().get(name);
        if (v == null) {
            throw new IllegalArgumentException(String.format("Derived metric %s needs the parameter %s", definition.getName(), name));
        }
        return v;
    }

    /** @return the parameter, or null */
    protected String optionalParam(String name) {
        return definition.getParameters().get(name);
    }

    /**
     * @param source the metric the value is computed from
     * @param units the units when the definition's template gives none
     * @param dimensions the dimensions of the instance
     * @return an instance of the derived metric: a copy of the template, named as the definition
     */
    protected MetricInstance output(Metric source, String units, Map<String, String> dimensions) {
        // Name, units and subsystem are set on the clone; the template serves every output of this
        // definition.
        Metric m = definition.getTemplate().clone();
        m.setName(definition.getName());
        // Units and subsystem given by the template win over those passed in or taken from the
        // source.
        if (m.getUnits() == null) {
            m.setUnits(units);
        }
        if (m.getSubsystem() == null && source != null) {
            m.setSubsystem(source.getSubsystem());
        }
        MetricInstance mi = new MetricInstance();
        mi.setMetric(m);
        for (Map.Entry<String, String> e : dimensions.entrySet()) {
            mi.putDimension(e.getKey(), e.getValue());
        }
        return mi;
    }

    /** @return true when the instance has every given dimension value */
    protected static boolean matches(MetricInstance mi, Map<String, String> dimensions) {
        // Null dimensions match every instance.
        if (dimensions != null) {
            for (Map.Entry<String, String> e : dimensions.entrySet()) {
                // The given values must not be null; an instance lacking a key does not match.
                if (!e.getValue().equals(mi.getDimensions().get(e.getKey()))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** @return the latest value, NaN when there is none */
    protected static double last(MetricData data) {
        double[] v = data.getValues();
        return v.length == 0 ? Double.NaN : v[v.length - 1];
    }

    /** @return how much the value grew between the two latest values, NaN without two values */
    protected static double delta(MetricData data) {
        double[] v = data.getValues();
        // Values 100 then 130 give 30; a negative result means the total went down.
        return v.length < 2 ? Double.NaN : v[v.length - 1] - v[v.length - 2];
    }

    /**
     * @return how much a running total grew per second between its two latest values; NaN
     *         without two values, and when the total went down (its process restarted)
     */
    protected static double perSecond(MetricData data) {
        long[] t = data.getTimes();
        double d = delta(data);
        // The times are indexed only after delta found two values; equal or backward times give
        // NaN instead of a division by zero or a flipped sign.
        if (Double.isNaN(d) || d < 0 || t[t.length - 1] <= t[t.length - 2]) {
            return Double.NaN;
        }
        // 30 grown over 10000 ms: 30 * 1000 / 10000 = 3 per second.
        return d * 1000.0 / (t[t.length - 1] - t[t.length - 2]);
    }
}
