package com.bradato.app.config.global;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * A named, ordered set of nodes that workflows, services and connectors are placed on.
 * <p>
 * Two node sets are equal when they have the same name, nodes and startup settings; use
 * {@link #equivalentTo(NodeSet)} to compare only their nodes.
 */
public class NodeSet extends LinkedHashSet<Node> implements Cloneable {
    private static final long serialVersionUID = 1L;

    private String name;
    private NodeStartupConfigurationModel startupCfg = new NodeStartupConfigurationModel();

    public NodeSet(String name, Node[] nodes) {
        this.name = name;
        for (Node n : nodes) {
            add(n);
        }
    }

    public String getName() {
        return name;
    }

    /** @return true if a node of that name is a member */
    public boolean containsNode(String nodeName) {
        // Matches by name, so a different Node object with the same name counts as a member.
        for (Node n : this) {
            if (n.getName().equals(nodeName)) {
                return true;
            }
        }
        return false;
    }

    /** @return the nodes, in order, as a new list */
    public List<Node> asList() {
        return new ArrayList<Node>(this);
    }

    /** @return true if both sets hold the same nodes, whatever their names and settings */
    public boolean equivalentTo(NodeSet other) {
        // The set comparison ignores order: [a, b] is equivalent to [b, a] though not equal to it.
        return other != null && super.equals(other);
    }

    /** Startup settings shared by the nodes of this set; never null. */
    public NodeStartupConfigurationModel getStartupCfg() {
        return startupCfg;
    }

    public void setStartupCfg(NodeStartupConfigurationModel startupCfg) {
        // Null is replaced by empty settings so the getter never returns null.
        this.startupCfg = startupCfg == null ? new NodeStartupConfigurationModel() : startupCfg;
    }

    /**
     * Copies the set; member nodes are looked up by name in the given nodes so the copy refers to
     * the nodes of a cloned topology.
     */
    NodeSet copy(Map<String, Node> byName) {
        NodeSet res = new NodeSet(name, new Node[0]);
        res.startupCfg = new NodeStartupConfigurationModel(startupCfg);
        for (Node n : this) {
            Node c = byName.get(n.getName());
            // A member missing from the given nodes is cloned, so the copy never shares it with
            // this set.
            res.add(c == null ? n.clone() : c);
        }
        return res;
    }

    @Override
    public NodeSet clone() {
        // Members stay the same Node objects; only the startup settings are copied.
        NodeSet res = (NodeSet) super.clone();
        res.startupCfg = new NodeStartupConfigurationModel(startupCfg);
        return res;
    }

    @Override
    public int hashCode() {
        // Uses the name only, which stays consistent with equals because equal sets have equal
        // names.
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NodeSet)) {
            return false;
        }
        NodeSet other = (NodeSet) obj;
        // Unlike equivalentTo, this compares the members in order.
        return Node.eq(name, other.name) && asList().equals(other.asList()) && Node.eq(startupCfg, other.startupCfg);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(name)).append('[');
        boolean first = true;
        for (Node n : this) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(n.getName());
            first = false;
        }
        return sb.append(']').toString();
    }
}
