package com.bradato.platform.perfmon.metricsource.systeminformation;

import com.bradato.perfmon.client.api.MetricValueSource;
import com.bradato.platform.sigar.OperatingSystemInformationUtils;

/**
 * The page faults of this process since it started.
 */
public class NumProcessPageFaultsMetricValueSource implements MetricValueSource {

    @Override
    public double getValue() {
        // Counts only this process's faults, unlike the host-wide swap sources.
        return OperatingSystemInformationUtils.getProcessPageFaults();
    }
}
