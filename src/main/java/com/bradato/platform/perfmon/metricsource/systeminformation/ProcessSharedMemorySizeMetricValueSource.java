package com.bradato.platform.perfmon.metricsource.systeminformation;

import com.bradato.perfmon.client.api.MetricValueSource;
import com.bradato.platform.sigar.OperatingSystemInformationUtils;

/**
 * The shared memory size of this process, in megabytes.
 */
public class ProcessSharedMemorySizeMetricValueSource implements MetricValueSource {

    @Override
    public double getValue() {
        // Megabytes, like the resident and virtual sizes of this process.
        return OperatingSystemInformationUtils.getProcessSharedMemoryInMegabytes();
    }
}
