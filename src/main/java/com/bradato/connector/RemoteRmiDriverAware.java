package com.bradato.connector;

/**
 * A scanner that can reach its JDBC driver through the driver container, a separate process
 * serving the driver over RMI, instead of loading it in the node.
 */
public interface RemoteRmiDriverAware {

    /**
     * @return true to load the driver in the node, false to use the driver container
     */
    boolean isUseEmbeddedDriver();

    /**
     * @param name the RMI name of the driver container's driver manager
     */
    void setRemoteDriverServiceName(String name);

    /**
     * @param port the port of the driver container's RMI registry
     */
    void setRemoteDriverServicePort(int port);
}
