/*
 * Adds a metrics retention day count to the shared startup settings. The copy constructor, equals
 * and hashCode each take this field into account alongside the inherited settings.
 */
package com.bradato.app.config.global;

import com.bradato.agent.client.AieStartupConfiguration;

/**
 * Startup settings of the performance monitoring server, with the number of days of metrics it
 * keeps.
 */
public class PerfmonServerStartupConfigurationModel extends AieStartupConfiguration {
    /**
     * Null means no day count was given.
     */
    private Integer metricsDays;

    public PerfmonServerStartupConfigurationModel() {
    }

    public PerfmonServerStartupConfigurationModel(PerfmonServerStartupConfigurationModel other) {
        super(other);
        this.metricsDays = other.metricsDays;
    }

    public Integer getMetricsDays() {
        return metricsDays;
    }

    public void setMetricsDays(Integer metricsDays) {
        this.metricsDays = metricsDays;
    }

    @Override
    public boolean equals(Object obj) {
        // Node.eq makes two unset day counts equal.
        return obj instanceof PerfmonServerStartupConfigurationModel && super.equals(obj)
            && Node.eq(metricsDays, ((PerfmonServerStartupConfigurationModel) obj).metricsDays);
    }

    @Override
    public int hashCode() {
        // An Integer's hash is its value, so 7 days adds 7 to super.hashCode() * 31.
        return super.hashCode() * 31 + (metricsDays == null ? 0 : metricsDays);
    }
}
