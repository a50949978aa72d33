/*
 * Holds a project's layout in insertion-ordered maps keyed by name: nodes, node sets, hosts, and
 * workflow, service and connector locations. Alongside these it keeps the default node sets, the
 * base cluster and the startup settings of the store, monitoring server and project. addNode keeps
 * the node and node set maps in step; addNodeSet and the location adders replace any entry of the
 * same name. validateNodesOfTopology checks membership once the maps are filled, and clone builds
 * a deep copy whose node sets and locations point at the copied nodes.
 */
package com.bradato.app.config.global;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The layout of a project: its nodes and node sets, the shared cluster services, and where each
 * workflow, service and connector runs.
 * <p>
 * Every node added gets a node set of its own name, and is added to the node set "*" that holds
 * all nodes.
 */
public class Topology implements Cloneable {
    /** The port the node agents listen on when the topology does not set one. */
    public static final int DEFAULT_AGENT_PORT = 16999;
    /** The name of the node set holding every node. */
    public static final String ALL_NODES = "*";

    /**
     * Keyed by node name; the own-name sets and "*" are built from these entries by addNode.
     */
    private Map<String, Node> nodes = new LinkedHashMap<String, Node>();
    /**
     * Holds one set per added node plus "*" as well as sets given to addNodeSet, all in insertion
     * order.
     */
    private Map<String, NodeSet> nodeSets = new LinkedHashMap<String, NodeSet>();
    /**
     * Separate from the nodes' own host strings; uniqueHosts reads the nodes, not this map.
     */
    private Map<String, Host> hosts = new LinkedHashMap<String, Host>();
    private Map<String, WorkflowLocation> workflowLocations = new LinkedHashMap<String, WorkflowLocation>();
    private Map<String, ServiceLocation> serviceLocations = new LinkedHashMap<String, ServiceLocation>();
    private Map<String, ConnectorLocation> connectorLocations = new LinkedHashMap<String, ConnectorLocation>();
    /**
     * The four defaults may be null, and each may be the same object as an entry of nodeSets;
     * clone keeps that sharing.
     */
    private NodeSet defaultServiceNodeSet;
    private NodeSet defaultConnectorNodeSet;
    private NodeSet defaultIngestWorkflowNodeSet;
    private NodeSet defaultQueryWorkflowNodeSet;
    /**
     * Never null: it starts set and the setter turns null into a new BaseCluster, which clone
     * relies on.
     */
    private BaseCluster baseCluster = new BaseCluster();
    /**
     * These three stay null until set; clone copies each only when present.
     */
    private StoreStartupConfigurationModel storeServerCfg;
    private PerfmonServerStartupConfigurationModel perfmonServerCfg;
    private NodeStartupConfigurationModel projectDefaultStartupConfig;
    /**
     * Boxed, but the only setter takes an int, so it cannot become null.
     */
    private Integer agentPort = DEFAULT_AGENT_PORT;

    public Topology() {
    }

    /** @return true if no node has been added */
    public boolean isEmpty() {
        // Judged by nodes alone; a topology with hosts or node sets but no nodes still counts as
        // empty.
        return nodes.isEmpty();
    }

    /**
     * Adds a node, the node set named after it and the node's membership in "*".
     */
    public void addNode(Node node) {
        nodes.put(node.getName(), node);
        // Replaces any set already under the node's name, including one from addNodeSet.
        nodeSets.put(node.getName(), new NodeSet(node.getName(), new Node[] {node}));
        // "*" is created on the first added node, so an empty topology has none. Adding n1 then n2
        // gives node set keys in the order n1, *, n2.
        NodeSet all = nodeSets.get(ALL_NODES);
        if (all == null) {
            all = new NodeSet(ALL_NODES, new Node[0]);
            nodeSets.put(ALL_NODES, all);
        }
        all.add(node);
    }

    public Node getNode(String name) {
        return nodes.get(name);
    }

    public Collection<Node> getNodes() {
        return nodes.values();
    }

    public void addNodeSet(NodeSet ns) {
        nodeSets.put(ns.getName(), ns);
    }

    public NodeSet getNodeSet(String name) {
        // A null name returns null without a lookup.
        return name == null ? null : nodeSets.get(name);
    }

    public Collection<NodeSet> getNodeSets() {
        return nodeSets.values();
    }

    public void addHost(Host host) {
        hosts.put(host.getName(), host);
    }

    public Host getHost(String name) {
        return hosts.get(name);
    }

    public Collection<Host> getHosts() {
        return hosts.values();
    }

    /** @return the distinct hosts of the nodes, in node order; may contain null */
    public Set<String> uniqueHosts() {
        // The set keeps first-seen order and drops repeats; nodes on hosts a, b, a give [a, b],
        // and several null hosts give one null entry.
        Set<String> res = new LinkedHashSet<String>();
        for (Node n : nodes.values()) {
            res.add(n.getHost());
        }
        return res;
    }

    /**
     * Checks that every node set only holds nodes of this topology, and that the admin node set,
     * if there is one, holds exactly one node.
     */
    public void validateNodesOfTopology() throws BradatoException {
        // Every set is checked by member name, including own-name sets, "*" and sets from
        // addNodeSet. The first unknown node throws, so later ones go unreported.
        for (NodeSet ns : nodeSets.values()) {
            for (Node n : ns) {
                if (!nodes.containsKey(n.getName())) {
                    throw new BradatoException(ConfigurationError.NODE_DOES_NOT_EXIST,
                        "Node %s of nodeset %s is not defined in the topology", n.getName(), ns.getName());
                }
            }
        }
        // A topology without an "admin" set passes; one with 0 or 2 nodes fails and reports that
        // count.
        NodeSet admin = nodeSets.get("admin");
        if (admin != null && admin.size() != 1) {
            throw new BradatoException(ConfigurationError.INCOMPATIBLE_CONFIGURATION,
                "The admin nodeset must contain exactly one node but contains %d", admin.size());
        }
    }

    public void addWorkflowLocation(WorkflowLocation loc) {
        // Keyed by workflow name, so a second location for the same workflow replaces the first.
        workflowLocations.put(loc.getWorkflowName(), loc);
    }

    public WorkflowLocation getWorkflowLocation(String workflowName) {
        return workflowLocations.get(workflowName);
    }

    public WorkflowLocation removeWorkflowLocation(String workflowName) {
        // Returns the removed location, or null if the workflow had none.
        return workflowLocations.remove(workflowName);
    }

    public Collection<WorkflowLocation> getWorkflowLocations() {
        return workflowLocations.values();
    }

    public void addServiceLocation(ServiceLocation loc) {
        serviceLocations.put(loc.getServiceName(), loc);
    }

    public ServiceLocation getServiceLocation(String serviceName) {
        return serviceLocations.get(serviceName);
    }

    public Collection<ServiceLocation> getServiceLocations() {
        return serviceLocations.values();
    }

    public void addConnectorLocation(ConnectorLocation loc) {
        connectorLocations.put(loc.getConnectorName(), loc);
    }

    public ConnectorLocation getConnectorLocation(String connectorName) {
        return connectorLocations.get(connectorName);
    }

    public ConnectorLocation removeConnectorLocation(String connectorName) {
        return connectorLocations.remove(connectorName);
    }

    public Collection<ConnectorLocation> getConnectorLocations() {
        return connectorLocations.values();
    }

    public NodeSet getDefaultServiceNodeSet() {
        return defaultServiceNodeSet;
    }

    /**
     * The set is stored as given and need not be registered in nodeSets.
     */
    public void setDefaultServiceNodeSet(NodeSet ns) {
        this.defaultServiceNodeSet = ns;
    }

    public NodeSet getDefaultConnectorNodeSet() {
        return defaultConnectorNodeSet;
    }

    public void setDefaultConnectorNodeSet(NodeSet ns) {
        this.defaultConnectorNodeSet = ns;
    }

    public NodeSet getDefaultIngestWorkflowNodeSet() {
        return defaultIngestWorkflowNodeSet;
    }

    public void setDefaultIngestWorkflowNodeSet(NodeSet ns) {
        this.defaultIngestWorkflowNodeSet = ns;
    }

    public NodeSet getDefaultQueryWorkflowNodeSet() {
        return defaultQueryWorkflowNodeSet;
    }

    public void setDefaultQueryWorkflowNodeSet(NodeSet ns) {
        this.defaultQueryWorkflowNodeSet = ns;
    }

    public BaseCluster getBaseCluster() {
        return baseCluster;
    }

    public void setBaseCluster(BaseCluster baseCluster) {
        // Null becomes a fresh BaseCluster to keep the field non-null.
        this.baseCluster = baseCluster == null ? new BaseCluster() : baseCluster;
    }

    public StoreStartupConfigurationModel getStoreServerCfg() {
        return storeServerCfg;
    }

    public void setStoreServerCfg(StoreStartupConfigurationModel storeServerCfg) {
        // Stored as given, not copied, so later changes by the caller show here.
        this.storeServerCfg = storeServerCfg;
    }

    public PerfmonServerStartupConfigurationModel getPerfmonServerCfg() {
        return perfmonServerCfg;
    }

    public void setPerfmonServerCfg(PerfmonServerStartupConfigurationModel perfmonServerCfg) {
        this.perfmonServerCfg = perfmonServerCfg;
    }

    /** @return the startup settings every node of the project starts from, or null */
    public NodeStartupConfigurationModel getProjectDefaultStartupConfig() {
        return projectDefaultStartupConfig;
    }

    public void setProjectDefaultStartupConfig(NodeStartupConfigurationModel cfg) {
        this.projectDefaultStartupConfig = cfg;
    }

    public Integer getAgentPort() {
        return agentPort;
    }

    /**
     * Once set, the default 16999 is replaced for good.
     */
    public void setAgentPort(int agentPort) {
        this.agentPort = agentPort;
    }

    /**
     * Deep copy: nodes, node sets and locations are copied, and the copies of node sets and
     * locations refer to the copied nodes and node sets.
     */
    @Override
    public Topology clone() {
        Topology res;
        try {
            // The shallow copy carries every field over; each mutable field below is then
            // replaced, so the two topologies share no maps or nodes.
            res = (Topology) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        // Nodes are cloned first because the node set copies look their members up in res.nodes.
        res.nodes = new LinkedHashMap<String, Node>();
        for (Node n : nodes.values()) {
            res.nodes.put(n.getName(), n.clone());
        }
        // Keyed by identity because NodeSet equality compares names and contents. A location that
        // points at the very object stored under "web" thus gets res.nodeSets["web"], not an equal
        // but separate copy.
        Map<NodeSet, NodeSet> copies = new IdentityHashMap<NodeSet, NodeSet>();
        res.nodeSets = new LinkedHashMap<String, NodeSet>();
        for (Map.Entry<String, NodeSet> e : nodeSets.entrySet()) {
            // copy() swaps each member for the cloned node of the same name, or clones the member
            // alone if the name is missing.
            NodeSet c = e.getValue().copy(res.nodes);
            copies.put(e.getValue(), c);
            res.nodeSets.put(e.getKey(), c);
        }
        // Host has only a final name, so the Host objects themselves are shared.
        res.hosts = new LinkedHashMap<String, Host>(hosts);
        res.workflowLocations = new LinkedHashMap<String, WorkflowLocation>();
        for (WorkflowLocation l : workflowLocations.values()) {
            WorkflowLocation c = l.clone();
            // The location's node set is replaced after cloning so the copy points at the copied
            // set.
            c.setNodeSet(copyOf(l.getNodeSet(), copies, res.nodes));
            res.workflowLocations.put(l.getWorkflowName(), c);
        }
        res.serviceLocations = new LinkedHashMap<String, ServiceLocation>();
        for (ServiceLocation l : serviceLocations.values()) {
            ServiceLocation c = l.clone();
            c.setNodeSet(copyOf(l.getNodeSet(), copies, res.nodes));
            res.serviceLocations.put(l.getServiceName(), c);
        }
        res.connectorLocations = new LinkedHashMap<String, ConnectorLocation>();
        for (ConnectorLocation l : connectorLocations.values()) {
            ConnectorLocation c = l.clone();
            c.setNodeSet(copyOf(l.getNodeSet(), copies, res.nodes));
            res.connectorLocations.put(l.getConnectorName(), c);
        }
        // Defaults go through the same identity map, so a default that is also a registered set
        // stays the same object as the copy's entry.
        res.defaultServiceNodeSet = copyOf(defaultServiceNodeSet, copies, res.nodes);
        res.defaultConnectorNodeSet = copyOf(defaultConnectorNodeSet, copies, res.nodes);
        res.defaultIngestWorkflowNodeSet = copyOf(defaultIngestWorkflowNodeSet, copies, res.nodes);
        res.defaultQueryWorkflowNodeSet = copyOf(defaultQueryWorkflowNodeSet, copies, res.nodes);
        res.baseCluster = baseCluster.clone();
        // Each startup model is copied through its copy constructor so changes to the clone's
        // settings leave this topology's untouched.
        if (storeServerCfg != null) {
            res.storeServerCfg = new StoreStartupConfigurationModel(storeServerCfg);
        }
        if (perfmonServerCfg != null) {
            res.perfmonServerCfg = new PerfmonServerStartupConfigurationModel(perfmonServerCfg);
        }
        if (projectDefaultStartupConfig != null) {
            res.projectDefaultStartupConfig = new NodeStartupConfigurationModel(projectDefaultStartupConfig);
        }
        return res;
    }

    /**
     * Null passes through. A set registered in nodeSets returns its one shared copy. Any other set
     * gets a fresh copy on each call, and that copy is not recorded.
     */
    private static NodeSet copyOf(NodeSet ns, Map<NodeSet, NodeSet> copies, Map<String, Node> nodes) {
        if (ns == null) {
            return null;
        }
        NodeSet c = copies.get(ns);
        return c != null ? c : ns.copy(nodes);
    }

    @Override
    public String toString() {
        // Shows only node names and node set keys, in insertion order.
        List<String> names = new ArrayList<String>(nodes.keySet());
        return "Topology[nodes=" + names + ", nodesets=" + nodeSets.keySet() + "]";
    }
}
