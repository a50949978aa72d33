/*
 * Reports how many threads this process currently has, delegating each call to the shared system
 * utility class and keeping no state.
 */
package com.bradato.platform.perfmon.metricsource.systeminformation;

import com.bradato.perfmon.client.api.MetricValueSource;
import com.bradato.platform.sigar.OperatingSystemInformationUtils;

/**
 * The threads of this process.
 */
public class ProcessNumberOfActiveThreadsMetricValueSource implements MetricValueSource {

    @Override
    public double getValue() {
        return OperatingSystemInformationUtils.getProcessNumberOfActiveThreads();
    }
}
