/*
 * Pairs a connector's name with the node set it runs on, reading the name back through getName().
 */
package com.bradato.app.config.global;

/**
 * The node set a connector runs on.
 */
public class ConnectorLocation extends AbstractLocation {

    public ConnectorLocation() {
    }

    public ConnectorLocation(String connectorName, NodeSet nodeSet) {
        super(connectorName, nodeSet);
    }

    public String getConnectorName() {
        return getName();
    }

    @Override
    public ConnectorLocation clone() {
        // The cast holds only if the inherited clone returns an object of this runtime class.
        return (ConnectorLocation) super.clone();
    }
}
