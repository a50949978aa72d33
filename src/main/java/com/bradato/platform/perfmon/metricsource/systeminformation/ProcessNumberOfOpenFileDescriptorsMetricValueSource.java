/*
 * Reports how many file descriptors this process has open, delegating each call to the shared
 * system utility class with no state.
 */
package com.bradato.platform.perfmon.metricsource.systeminformation;

import com.bradato.perfmon.client.api.MetricValueSource;
import com.bradato.platform.sigar.OperatingSystemInformationUtils;

/**
 * The open file descriptors of this process.
 */
public class ProcessNumberOfOpenFileDescriptorsMetricValueSource implements MetricValueSource {

    @Override
    public double getValue() {
        return OperatingSystemInformationUtils.getProcessNumberOfOpenFileDescriptors();
    }
}
