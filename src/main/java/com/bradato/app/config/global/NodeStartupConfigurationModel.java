package com.bradato.app.config.global;

import com.bradato.agent.client.AieStartupConfiguration;

/**
 * Startup settings of a node process, as given on the topology, a node set or a node.
 */
public class NodeStartupConfigurationModel extends AieStartupConfiguration {
    private String node;

    public NodeStartupConfigurationModel() {
    }

    /**
     * Used by the clones of nodes, node sets and the topology so that they never share settings.
     */
    public NodeStartupConfigurationModel(NodeStartupConfigurationModel other) {
        super(other);
        this.node = other.node;
    }

    /** @return the name of the node these settings start, or null for shared settings */
    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    @Override
    public boolean equals(Object obj) {
        // Settings for different nodes are never equal, even when every inherited setting matches.
        return obj instanceof NodeStartupConfigurationModel && super.equals(obj)
            && Node.eq(node, ((NodeStartupConfigurationModel) obj).node);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + (node == null ? 0 : node.hashCode());
    }
}
