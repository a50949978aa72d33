package com.bradato.platform.perfmon.metricsource.systeminformation;

import com.bradato.perfmon.client.api.MetricValueSource;
import com.bradato.platform.sigar.OperatingSystemInformationUtils;

/**
 * The memory in use on the host, in megabytes.
 */
public class UsedSystemMemoryMetricValueSource implements MetricValueSource {

    @Override
    public double getValue() {
        // Host-wide megabytes, unlike the process memory sources, which measure this process
        // alone.
        return OperatingSystemInformationUtils.getUsedSystemMemoryInMegabytes();
    }
}
