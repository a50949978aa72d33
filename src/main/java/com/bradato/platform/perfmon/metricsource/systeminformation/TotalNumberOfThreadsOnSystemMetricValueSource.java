/*
 * Reports the thread count summed over every process on the host, delegating each call to the
 * shared utility class, with no state kept.
 */
package com.bradato.platform.perfmon.metricsource.systeminformation;

import com.bradato.perfmon.client.api.MetricValueSource;
import com.bradato.platform.sigar.OperatingSystemInformationUtils;

/**
 * The threads of all processes on the host.
 */
public class TotalNumberOfThreadsOnSystemMetricValueSource implements MetricValueSource {

    @Override
    public double getValue() {
        return OperatingSystemInformationUtils.getTotalNumberOfThreads();
    }
}
