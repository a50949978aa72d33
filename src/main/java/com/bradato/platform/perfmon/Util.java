package com.bradato.platform.perfmon;

import com.bradato.platform.perfmon.model.Metric;
import com.bradato.platform.perfmon.model.MetricInstance;

import java.util.Map;

/**
 * Helpers for metric definition sources.
 */
final class Util {

    private Util() {
    }

    /**
     * Creates an instance of a quantity that does not change while the process runs, such as the
     * number of cores: it is registered with a null value source and the monitor reads its value
     * from the instance.
     *
     * @param name the metric name
     * @param units the units of the value
     * @param value the value
     * @param dimensions the dimensions of the instance, or null
     * @return the instance, over a new host specific COUNT metric the caller may complete
     */
    static MetricInstance createConstantMetric(String name, String units, double value, Map<String, String> dimensions) {
        // Besides name and units, only the type COUNT and the host-specific flag are set here. The
        // caller may fill in the rest.
        Metric m = new Metric();
        m.setName(name);
        m.setUnits(units);
        m.setType(Metric.Type.COUNT);
        m.setHostSpecific(true);
        MetricInstance mi = new MetricInstance();
        mi.setMetric(m);
        // Null dimensions leave the instance with none.
        if (dimensions != null) {
            for (Map.Entry<String, String> e : dimensions.entrySet()) {
                mi.putDimension(e.getKey(), e.getValue());
            }
        }
        // No id is set here. The registry assigns one on registration.
        mi.setConstantValue(value);
        return mi;
    }
}
