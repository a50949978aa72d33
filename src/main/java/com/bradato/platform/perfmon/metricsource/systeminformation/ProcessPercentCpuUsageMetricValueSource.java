package com.bradato.platform.perfmon.metricsource.systeminformation;

import com.bradato.perfmon.client.api.MetricValueSource;
import com.bradato.platform.sigar.OperatingSystemInformationUtils;

/**
 * The percent of all the host's CPUs this process used since the previous sample.
 */
public class ProcessPercentCpuUsageMetricValueSource implements MetricValueSource {

    @Override
    public double getValue() {
        // Keeps no previous sample of its own, unlike AbstractCpuPercentageMetricValueSource.
        return OperatingSystemInformationUtils.getProcessPercentCpuUsage();
    }
}
