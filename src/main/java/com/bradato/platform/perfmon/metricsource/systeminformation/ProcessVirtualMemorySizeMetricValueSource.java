package com.bradato.platform.perfmon.metricsource.systeminformation;

import com.bradato.perfmon.client.api.MetricValueSource;
import com.bradato.platform.sigar.OperatingSystemInformationUtils;

/**
 * The virtual memory size of this process, in megabytes.
 */
public class ProcessVirtualMemorySizeMetricValueSource implements MetricValueSource {

    @Override
    public double getValue() {
        // Megabytes, like the resident and shared sizes of this process.
        return OperatingSystemInformationUtils.getProcessVirtualMemoryInMegabytes();
    }
}
