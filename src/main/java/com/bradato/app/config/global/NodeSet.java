package com.bradato.app.config.global;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A named, ordered set of nodes that workflows, services and connectors are placed on.
 */
public class NodeSet implements Iterable<Node>, Cloneable {
    private String name;
    private LinkedHashSet<Node> nodes = new LinkedHashSet<Node>();
    private NodeStartupConfigurationModel startupCfg = new NodeStartupConfigurationModel();

    public NodeSet(String name, Node[] nodes) {
        this.name = name;
        for (Node n : nodes) {
            this.nodes.add(n);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** @return true if the node was not already a member */
    public boolean add(Node n) {
        return nodes.add(n);
    }

    public boolean addAll(Collection<Node> toAdd) {
        return nodes.addAll(toAdd);
    }

    public boolean remove(Node n) {
        return nodes.remove(n);
    }

    public boolean contains(Node n) {
        return nodes.contains(n);
    }

    public boolean containsAll(Collection<Node> others) {
        return nodes.containsAll(others);
    }

    /** @return true if a node of that name is a member */
    public boolean containsNode(String nodeName) {
        return getNode(nodeName) != null;
    }

    public Node getNode(String nodeName) {
        for (Node n : nodes) {
            if (n.getName().equals(nodeName)) {
                return n;
            }
        }
        return null;
    }

    public int size() {
        return nodes.size();
    }

    public boolean isEmpty() {
        return nodes.isEmpty();
    }

    public Set<Node> getNodes() {
        return nodes;
    }

    /** @return the nodes, in order, as a new list */
    public List<Node> asList() {
        return new ArrayList<Node>(nodes);
    }

    public Node[] toArray(Node[] a) {
        return nodes.toArray(a);
    }

    /** @return true if both sets hold the same nodes, whatever their names */
    public boolean equivalentTo(NodeSet other) {
        return other != null && nodes.equals(other.nodes);
    }

    /** Startup settings shared by the nodes of this set; never null. */
    public NodeStartupConfigurationModel getStartupCfg() {
        return startupCfg;
    }

    public void setStartupCfg(NodeStartupConfigurationModel startupCfg) {
        this.startupCfg = startupCfg == null ? new NodeStartupConfigurationModel() : startupCfg;
    }

    @Override
    public Iterator<Node> iterator() {
        return nodes.iterator();
    }

    /**
     * Copies the set; member nodes are looked up by name in the given nodes so the copy refers to
     * the nodes of a cloned topology.
     */
    NodeSet copy(java.util.Map<String, Node> byName) {
        NodeSet res = clone();
        res.nodes = new LinkedHashSet<Node>();
        for (Node n : nodes) {
            Node c = byName.get(n.getName());
            res.nodes.add(c == null ? n.clone() : c);
        }
        return res;
    }

    @Override
    public NodeSet clone() {
        try {
            NodeSet res = (NodeSet) super.clone();
            res.nodes = new LinkedHashSet<Node>(nodes);
            res.startupCfg = new NodeStartupConfigurationModel(startupCfg);
            return res;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int hashCode() {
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
        return Node.eq(name, other.name) && new ArrayList<Node>(nodes).equals(new ArrayList<Node>(other.nodes))
            && Node.eq(startupCfg, other.startupCfg);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(name)).append('[');
        boolean first = true;
        for (Node n : nodes) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(n.getName());
            first = false;
        }
        return sb.append(']').toString();
    }
}
