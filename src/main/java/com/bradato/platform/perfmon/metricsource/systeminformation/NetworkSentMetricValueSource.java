package com.bradato.platform.perfmon.metricsource.systeminformation;

import com.bradato.platform.sigar.OperatingSystemInformationUtils;

/**
 * The megabytes sent on the network interface since the host started.
 */
public class NetworkSentMetricValueSource extends AbstractNetworkInterfaceMetricValueSource {

    public NetworkSentMetricValueSource(String interfaceName) {
        super(interfaceName);
    }

    @Override
    public double getValue() {
        // A running total in megabytes with no previous sample kept, so a rate needs two readings.
        return OperatingSystemInformationUtils.getNetworkSentMegabytes(interfaceName);
    }
}
