package com.bradato.platform.perfmon.metricsource.systeminformation;

import com.bradato.perfmon.client.api.MetricValueSource;

/**
 * A value of one network interface, named by the interface's name.
 */
public abstract class AbstractNetworkInterfaceMetricValueSource implements MetricValueSource {

    /**
     * The interface name, passed as given to each OperatingSystemInformationUtils lookup.
     */
    protected final String interfaceName;

    protected AbstractNetworkInterfaceMetricValueSource(String interfaceName) {
        this.interfaceName = interfaceName;
    }
}
