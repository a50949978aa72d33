package com.bradato.app.config.global;

/**
 * The node set a service of the admin workflow runs on.
 */
public class ServiceLocation extends AbstractLocation {

    public ServiceLocation() {
    }

    public ServiceLocation(String serviceName, NodeSet nodeSet) {
        // The service name is the location's name, which the topology uses as its key.
        super(serviceName, nodeSet);
    }

    public String getServiceName() {
        return getName();
    }

    @Override
    public ServiceLocation clone() {
        return (ServiceLocation) super.clone();
    }
}
