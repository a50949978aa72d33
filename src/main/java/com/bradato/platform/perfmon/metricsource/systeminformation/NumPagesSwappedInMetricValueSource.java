package com.bradato.platform.perfmon.metricsource.systeminformation;

import com.bradato.perfmon.client.api.MetricValueSource;
import com.bradato.platform.sigar.OperatingSystemInformationUtils;

/**
 * The pages swapped in on the host since it started.
 */
public class NumPagesSwappedInMetricValueSource implements MetricValueSource {

    @Override
    public double getValue() {
        // A count of pages, not megabytes, returned as read with no previous sample.
        return OperatingSystemInformationUtils.getNumPagesSwappedIn();
    }
}
