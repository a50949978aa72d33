package com.bradato.app.config.global;

/**
 * A node of the topology: one node process, named, on a host, listening from its base port up.
 */
public class Node implements Cloneable {
    private String name;
    private String host;
    private int basePort;
    private NodeStartupConfigurationModel startupCfg;

    public Node(String name, String host, int basePort) {
        this.name = name;
        this.host = host;
        this.basePort = basePort;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getBasePort() {
        return basePort;
    }

    /** @return the startup settings given on the node element, or null */
    public NodeStartupConfigurationModel getStartupCfg() {
        return startupCfg;
    }

    public void setStartupCfg(NodeStartupConfigurationModel startupCfg) {
        this.startupCfg = startupCfg;
    }

    @Override
    public Node clone() {
        // The copy shares the name and host strings but gets its own startup settings, so editing
        // one node's settings never changes the other's.
        try {
            Node n = (Node) super.clone();
            if (startupCfg != null) {
                n.startupCfg = new NodeStartupConfigurationModel(startupCfg);
            }
            return n;
        } catch (CloneNotSupportedException e) {
            // This cannot happen, since the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hashes by name only, as equals compares only names.
     */
    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    /** Nodes are known by name: the admin pages look nodes up by copies whose host is the request's. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Node)) {
            return false;
        }
        return eq(name, ((Node) obj).name);
    }

    /**
     * Null-safe equality shared by the other classes of this package; two nulls are equal.
     */
    static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return name;
    }
}
