/*
 * Resolves "node" URIs into concrete endpoint URIs of other transports and sends or dispatches
 * messages through them. A node URI names a service, workflow or component template, and may add a
 * specific node or "@*". createSender parses the URI against the runtime configuration and picks
 * candidate nodes from the topology. It then builds one NodeUri per node: a local queue when the
 * node is the current one and local HTTP is prevented, a direct URI from the port selector, or a
 * wrapped message relayed through that node's messageReceiver. Resolved senders are cached per
 * URI, with synchronous and asynchronous senders kept apart. updateRuntimeConfiguration must run
 * before any sender is created, because resolution reads runtimeCfg and currentNode.
 */
package com.bradato.platform.transport;

import com.bradato.admin.api.MultinodeMonitoringApi;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationObject;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.global.NodeSet;
import com.bradato.app.config.global.ServiceLocation;
import com.bradato.app.config.spring.RuntimeConfigurationAware;
import com.bradato.bus.PsbProperties;
import com.bradato.bus.transport.MessageEmitter;
import com.bradato.bus.transport.SelfManagedTransport;
import com.bradato.bus.transport.Transport;
import com.bradato.mule.MuleDynamicModifier;
import com.bradato.mule.avm.BradatoConnector;
import com.bradato.platform.util.Pair;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.TransportException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.TransportError;
import com.bradato.sdk.esb.MessageDomainManager;
import com.bradato.sdk.esb.MessageList;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.PropertiesMessage;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;
import com.bradato.util.MessageUtils;
import com.bradato.util.StringUtils;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/*
 * This URI points to a queue on another node.
 * node://queueName@nodeNameOrStar/receiver
 */
public class NodeTransport implements SelfManagedTransport<NodeTransport.NodeSender, String>, RuntimeConfigurationAware {

    /**
     * Typed empty array handed to NodeSet.toArray so the result comes back as a Node[].
     */
    private static final Node[] EMPTY_NODE_ARRAY = new Node[0];

    public static final String PROTOCOL = "node";
    /**
     * Property read by the no-argument constructor, defaulting to true; when on, a target on the
     * current node is reached through its local queue instead of through the port selector.
     */
    public static final String PREVENT_LOCAL_HTTP_TRAFFIC = "nodeTransport.preventLocalHttpTransport";

    private static final BradatoLogger log = BradatoLogger.getLogger(NodeTransport.class);

    // Cache of information for subsequent requests
    private final Map<URI, NodeSender> realSyncUris = new ConcurrentHashMap<URI, NodeSender>();
    /**
     * Keyed by the unresolved node URI; the synchronous flag reaches the port selector and may
     * pick a different endpoint, hence two maps. Nothing in this class removes entries, so a
     * cached sender keeps the nodes resolved when it was first created.
     */
    private final Map<URI, NodeSender> realAsyncUris = new ConcurrentHashMap<URI, NodeSender>();

    /**
     * Replaced together with currentNode in updateRuntimeConfiguration; volatile so sending
     * threads see the latest configuration.
     */
    private volatile Configuration runtimeCfg;
    private volatile Node currentNode;
    private final String currentNodeName;
    private final boolean preventLocalHttpCommunication;

    /**
     * Created lazily on the first getMatchingPortURI call, under the class lock.
     */
    private volatile NodeTransportPortSelector portSelector = null;

    public NodeTransport() {
        this(Platform.instance.getNodeName(), PsbProperties.getProperty(PREVENT_LOCAL_HTTP_TRAFFIC, Boolean.valueOf(true)).booleanValue());
    }

    public NodeTransport(String currentNodeName, boolean preventLocal) {
        this.currentNodeName = currentNodeName;
        preventLocalHttpCommunication = preventLocal;
    }

    @Override
    public String getProtocol() {
        return PROTOCOL;
    }

    @Override
    public NodeSender createSender(URI uri, boolean synchronous) throws TransportException {
        // The lookup and the put are not atomic: two threads may both resolve the same URI, and
        // the later put replaces the earlier sender, each of which is usable.
        NodeSender cache = synchronous ? realSyncUris.get(uri) : realAsyncUris.get(uri);
        if (cache == null) {
            NodeSender sender = getRealUri(uri, preventLocalHttpCommunication, synchronous);
            if (synchronous == true) {
                realSyncUris.put(uri, sender);
            } else {
                realAsyncUris.put(uri, sender);
            }
            return sender;
        } else {
            return cache;
        }
    }

    @Override
    public NodeSender getSender(URI uri) throws TransportException {
        // Only the asynchronous cache is consulted, so a URI that was only created as a
        // synchronous sender yields null here.
        return realAsyncUris.get(uri);
    }

    /**
     * Inner, non-static class so getNode can ask the enclosing transport whether a node is up.
     */
    public final class NodeSender {
        public final NodeUri[] nodes;

        public NodeSender(NodeUri[] nodes) {
            this.nodes = nodes;
        }

        public NodeUri getNode() {
            if (nodes == null || nodes.length == 0) {
                throw new IllegalStateException("No Nodes Available");
            } else if (nodes.length == 1) {
                return nodes[0];
            }
            // Random start spreads load; e.g. with 3 nodes and startNode 1, nodes 1, 2, 0 are
            // tried in that order, and if none is up node 1 is returned anyway so the send fails
            // further down.
            int startNode = ThreadLocalRandom.current().nextInt(0, nodes.length);
            for (int i = 0; i < nodes.length; i++) {
                // pick next node
                int index = (i + startNode) % nodes.length;
                if (NodeTransport.this.isNodeActive(nodes[index].node)) {
                    return nodes[index];
                }
            }
            return nodes[startNode];
        }

    }

    /**
     * The forward field holds the original node URI when the message has to be relayed through the
     * remote node's messageReceiver; it is null for local queues and direct URIs.
     */
    public static class NodeUri {
        public final String node;
        public final URI uri;
        public final URI forward;

        public NodeUri(String node, String uri, URI forward) {
            this.node = node;
            this.uri = URI.create(MessageUtils.getQueueURI(uri, null));
            this.forward = forward;
        }

        public PlatformMessage send(PlatformMessage msg) throws TransportException {
            Transport<Object, Object> transport = getTransport(uri);
            Object sender = getSender(transport, uri);
            // The transport is found by the scheme of the concrete URI; getTransport and getSender
            // throw TransportException when the transport or its endpoint is not registered.
            return transport.sendMessage(prepareMessage(msg, true), sender);
        }

        public void dispatch(PlatformMessage msg) throws TransportException {
            Transport<Object, Object> transport = getTransport(uri);
            Object sender = getSender(transport, uri);
            // A relayed dispatch still goes through sendMessage and the reply is discarded; only a
            // direct dispatch uses dispatchMessage.
            if (forward != null) {
                transport.sendMessage(prepareMessage(msg, false), sender);
            } else {
                transport.dispatchMessage(prepareMessage(msg, false), sender);
            }
        }

        /**
         * With a forward, the result is a MessageList of a PropertiesMessage (componentName =
         * original node URI, synchronous = "true"/"false") followed by the original message, both
         * under the original client id; otherwise the message passes through unchanged.
         */
        public PlatformMessage prepareMessage(PlatformMessage message, boolean synchronous) {
            if (forward != null) {
                PlatformMessage pm = message;
                final PropertiesMessage props = new PropertiesMessage(pm.getClientId());
                props.setProperty("componentName", forward.toString());
                props.setProperty("synchronous", (synchronous ? "true" : "false"));
                return new MessageList(pm.getClientId(), props, pm);
            } else {
                return message;
            }
        }
    }

    private static Transport<Object, Object> getTransport(URI uri) throws TransportException {
        Transport<Object, Object> transport = BradatoConnector.getTransport(uri.getScheme());
        if (transport == null) {
            throw new TransportException(TransportError.SEND_ERROR, "Transport for %s does not exist, it might not be started yet or may have been shut down", uri);
        }
        return transport;
    }

    private static Object getSender(Transport<Object, Object> transport, URI uri) throws TransportException {
        Object sender = transport.getSender(uri);
        if (sender == null) {
            throw new TransportException(TransportError.SEND_ERROR, "Endpoint %s does not exist, it might not be started yet or may have been shut down", uri);
        }
        return sender;
    }

    @Override
    public void dispatchMessage(PlatformMessage msg, NodeSender sender) throws TransportException {
        // A node is chosen per message, so consecutive messages on one sender may go to different
        // nodes.
        sender.getNode().dispatch(msg);
    }

    @Override
    public PlatformMessage sendMessage(PlatformMessage msg, NodeSender sender) throws TransportException {
        return sender.getNode().send(msg);
    }

    @Override
    public void stopSender(NodeSender sender) throws TransportException {
    }

    @Override
    public void setDefaultQueueSize(int queueSize) {
    }

    /**
     * Filled by getRealComponentAndReceiver and getTarget; a null nodeName means the topology
     * decides where the target lives, otherwise it holds the URI host or "*".
     */
    public static class ParsedNodeUri {
        public ConfigurationObject target;
        public String workflowName;
        public String receiverName;
        public String nodeName;
        public String messageDomain;

        public ParsedNodeUri() {
        }

        public ParsedNodeUri(String nodeName, String receiverName, String workflowName, ConfigurationObject target) {
            this.nodeName = nodeName;
            this.receiverName = receiverName;
            this.workflowName = workflowName;
            this.target = target;
        }

        public boolean hasNodeSpecified() {
            return nodeName != null;
        }
    }

    /**
     * Parsing runs with no context component, so the target is always looked up in the
     * configuration; an empty node list becomes a SEND_ERROR.
     */
    public NodeSender getRealUri(URI uri, boolean preventLocalHttpCommunicationOverride, boolean synchronous) throws TransportException {
        ParsedNodeUri parsedUri = getRealComponentAndReceiver(runtimeCfg, null, uri);
        Node[] nodes = getNodes(parsedUri, uri);
        if (nodes.length == 0) {
            throw new TransportException(TransportError.SEND_ERROR, "Error looking up node for URI: %s", uri);
        } else {
            NodeUri[] dest = new NodeUri[nodes.length];
            for (int i = 0; i < nodes.length; i++) {
                dest[i] = getRealUri(nodes[i], parsedUri, uri, preventLocalHttpCommunicationOverride, synchronous);
            }
            return new NodeSender(dest);
        }
    }

    private NodeUri getRealUri(Node node, ParsedNodeUri parsedUri, URI uri, boolean preventLocalHttpCommunicationOverride, boolean synchronous) throws TransportException {
        // determine if we are looking at intra or inter-node communication
        final String dest;
        // Requires currentNode to be set by updateRuntimeConfiguration; with the override off,
        // even the current node is reached through the port selector.
        if (preventLocalHttpCommunicationOverride && currentNode.equals(node)) {
            // intra-node communication: use the local queue
            if ((parsedUri.target instanceof Workflow) || (parsedUri.target instanceof Component && ("admin".equals(parsedUri.workflowName)))) {
                // workflows and admin services are addressed by their own name
                dest = MessageDomainManager.instance.addDomainSuffix(parsedUri.messageDomain,
                        MuleDynamicModifier.queueURI(parsedUri.workflowName, parsedUri.target.getName()));
            } else {
                // Component templates resolved by qualified name need their workflow to build the
                // qualified queue name.
                if (parsedUri.workflowName == null) {
                    throw new TransportException(TransportError.SEND_ERROR, "Workflow could not be determined for component %s",
                            parsedUri.target.getName());
                }

                // The original URI for the component was relative to the workflow, get the real, qualified URI for the component / receiver
                Workflow wf = runtimeCfg.getWorkflow(parsedUri.workflowName);
                if (wf == null) {
                    throw new TransportException(TransportError.SEND_ERROR, "Workflow %s for component %s does not exist",
                            parsedUri.workflowName, parsedUri.target.getName());
                }
                dest = MessageDomainManager.instance.addDomainSuffix(parsedUri.messageDomain,
                        MuleDynamicModifier.queueURI(wf.getName(), wf.getQualifiedName(parsedUri.target.getName())));
            }

            return new NodeUri(node.getName(), dest, null);
        } else {
            // inter-node communication
            // check to see if we can make a direct http call to the other node
            String matchingUri = getMatchingPortURI(node, parsedUri, uri, synchronous);
            if (matchingUri != null) {
                return new NodeUri(node.getName(), matchingUri, null);
            } else {
                // otherwise forward through the message receiver of that node
                URI fwdUri = URI.create("node://messageReceiver@" + node.getName());
                ParsedNodeUri pfUri = getRealComponentAndReceiver(runtimeCfg, null, fwdUri);
                String fwdMatchingUri = getMatchingPortURI(node, pfUri, fwdUri, synchronous);
                return new NodeUri(node.getName(), fwdMatchingUri, uri);
            }
        }
    }

    public static ParsedNodeUri getRealComponentAndReceiver(Configuration cfg, ConfigurationObject cc, URI uri) throws TransportException {
        String componentName = null;
        ParsedNodeUri res = new ParsedNodeUri();
        res.receiverName = uri.getPath();
        if (uri.getHost() != null && uri.getUserInfo() == null) {
            // component only, nodes are determined from the topology
            componentName = uri.getHost();
        } else if (uri.getHost() != null && uri.getUserInfo() != null) {
            // component on a specific node
            if (uri.getAuthority().contains("@")) {
                String[] tmp = uri.getAuthority().split("@");
                componentName = tmp[0];
            }
            res.nodeName = uri.getHost();
        } else if (uri.getAuthority().endsWith("@*")) {
            // one component everywhere
            String[] tmp = uri.getAuthority().split("@");
            componentName = tmp[0];
            res.nodeName = "*";
        } else {
            throw new IllegalArgumentException("URI not handled! " + uri);
        }
        // parse the domain from the component name
        String[] parsedDomain = MessageDomainManager.instance.parseUri(componentName);
        res.messageDomain = parsedDomain[0];
        componentName = parsedDomain[1];

        // The URI path keeps its leading slash, e.g. "/recv"; an empty path falls back to the bare
        // component name, e.g. "orders".
        if (StringUtils.isBlank(res.receiverName)) {
            // default the receiver to the component name without the domain
            res.receiverName = componentName;
        }

        // A context component is passed by NodeTransportConversionFeature; in that case
        // workflowName stays null.
        if (cc == null) {
            // we don't have a context component, so need to go look up the reference
            getTarget(cfg, res, componentName, uri);
        } else {
            // we have a context component so just use it
            res.target = cc;
        }

        log.debug("for uri %s, node:%s, component:%s, receiver:%s", uri, res.nodeName, res.target.getName(), res.receiverName);

        return res;
    }

    private String getMatchingPortURI(Node node, ParsedNodeUri parsedNodeUri, URI uri, boolean synchronous) throws TransportException {

        ConfigurationObject comp = parsedNodeUri.target;
        String receiverName = parsedNodeUri.receiverName;

        String componentName = "";
        // The last dotted segment is passed to the selector as a component hint, e.g. receiver
        // "/wf.comp" gives componentName "/comp", while a receiver "orders" gives "" and becomes
        // "/orders".
        int componentIdx = receiverName.lastIndexOf(".");
        // now check for a component name in the receiver so that next loop can be targeted
        if (componentIdx >= 0) {
            componentName = "/" + receiverName.substring(componentIdx + 1);
        }
        if (!receiverName.startsWith("/")) {
            receiverName = "/" + receiverName;
        }

        // The lock is class-wide, so first calls on any instance serialize, and each instance
        // creates its selector at most once.
        synchronized (NodeTransport.class) {
            if (portSelector == null) {
                //init the port selector
                initPortSelector();
            }
        }
        URI matchingUri = portSelector.pickUri(comp, receiverName, componentName, uri, synchronous);

        if (matchingUri != null) {
            matchingUri = URI.create(MessageDomainManager.instance.addDomainSuffix(parsedNodeUri.messageDomain, matchingUri.toString()));
        }

        if (matchingUri != null) {
            log.debug("Node URI %s found matching URI %s for node %s", uri, matchingUri, node.getName());
            // Any query string of the node URI is carried over to the rewritten URI, e.g. "?a=1".
            String cgiArguments = uri.getQuery();
            String cgi = StringUtils.isNotBlank(cgiArguments) ? "?" + cgiArguments : "";
            String path = portSelector.getFinalURI(matchingUri, currentNode, node, cgi);
            log.debug("Rewrote URI %s to %s for node %s", uri, path, node.getName());
            return path;
        } else {
            return null;
        }
    }

    /**
     * A missing application context is treated like a missing bean, so the DefaultPortSelector is
     * used.
     */
    private void initPortSelector() {
        try {
            if ((runtimeCfg.getApplicationContext() == null)) {
                throw new NoSuchBeanDefinitionException(NodeTransportPortSelector.class);
            }
            portSelector = runtimeCfg.getApplicationContext().getBean(NodeTransportPortSelector.class);
        } catch (NoSuchBeanDefinitionException e) {
            portSelector = new DefaultPortSelector();
        }
    }

    /**
     * Lookup order is services, then workflows, then "workflow + template" qualified names; a
     * service wins over a workflow of the same name, and no match raises ENDPOINT_DOES_NOT_EXIST.
     */
    protected static void getTarget(Configuration cfg, ParsedNodeUri pnu, String componentName, URI uri) throws TransportException {
        pnu.target = cfg.getService(componentName);
        // if it's an admin component, set the workflow to the admin workflow
        if (pnu.target != null) {
            pnu.workflowName = "admin";
        }
        if (pnu.target == null) {
            pnu.target = cfg.getWorkflow(componentName);
            if (pnu.target != null) {
                pnu.workflowName = componentName;
            }
        }
        if (pnu.target == null) {
            // maybe it's a fully qualified name
            Pair<String, String> parsed = Workflow.parseQualifiedName(componentName);
            if (parsed.getFirst() != null && parsed.getSecond() != null) {
                pnu.target = cfg.getTemplate(parsed.getSecond());
                pnu.workflowName = parsed.getFirst();
            }
        }
        if (pnu.target == null) {
            throw new TransportException(TransportError.ENDPOINT_DOES_NOT_EXIST,
                    "Node URI [%s] references a component [%s] which does not exist", uri, componentName);
        }
    }

    /**
     * An explicit node name yields just that node, and an unknown name is an INVALID_INPUT_TYPE
     * error.
     */
    protected Node[] getNodes(ParsedNodeUri parsedUri, URI uri) throws TransportException {
        if (parsedUri.nodeName == null) {
            return getNodesFromTarget(parsedUri, uri);
        }

        // otherwise, look up the specific node
        Node node = runtimeCfg.getTopology().getNode(parsedUri.nodeName);
        if (node == null) {
            throw new TransportException(ConfigurationError.INVALID_INPUT_TYPE, "Node URI [%s] points to an unknown node", uri);
        }
        return toNodeArray(node);
    }

    /**
     * Workflows use their own location; admin services use their matching service location, or
     * else the default service node set; components use the location of their workflow.
     */
    private Node[] getNodesFromTarget(ParsedNodeUri parsedUri, URI uri) throws TransportException {
        // query to find the location of the component or workflow
        if (parsedUri.target instanceof Workflow) {
            return lookupWorkflowLocation((Workflow) parsedUri.target);
        }
        if ("admin".equals(parsedUri.workflowName)) {
            for (ServiceLocation sl : runtimeCfg.getTopology().getServiceLocations()) {
                if (sl.getServiceName().equals(parsedUri.target.getName())) {
                    return toNodeArray(sl.getNodeSet());
                }
            }
            return toNodeArray(runtimeCfg.getTopology().getDefaultServiceNodeSet());
        }
        return lookupWorkflowLocation(runtimeCfg.getWorkflow(parsedUri.workflowName));
    }

    /**
     * When the workflow runs here only the current node is returned, so traffic stays local.
     */
    private Node[] lookupWorkflowLocation(Workflow wf) {
        if (runtimeCfg.isWorkflowOnNode(currentNode, wf.getName())) {
            return toNodeArray(currentNode);
        }
        return toNodeArray(runtimeCfg.getDefaultedWorkflowLocation(wf.getName()).getNodeSet());
    }

    /**
     * If the set contains the current node, only that node is returned; otherwise every node in
     * the set is a candidate.
     */
    private Node[] toNodeArray(NodeSet ns) {
        if (ns.contains(currentNode)) {
            return toNodeArray(currentNode); // prefer the current node when it is part of the set
        }
        return ns.toArray(EMPTY_NODE_ARRAY);
    }

    private static Node[] toNodeArray(Node node) {
        return new Node[] { node };
    }

    /**
     * The checked BradatoException is wrapped so that NodeSender.getNode, which declares no
     * checked exceptions, can call this.
     */
    public boolean isNodeActive(String nodeName) {
        try {
            return ServiceFactory.getService(MultinodeMonitoringApi.class).isNodeUp(nodeName);
        } catch (BradatoException ex) {
            throw new BradatoRuntimeException(ex);
        }
    }

    @Override
    public void setMessageEmitter(MessageEmitter manager) {
    }

    /**
     * The transport is output-only; both receiver methods always throw.
     */
    @Override
    public String createReceiver(URI uri) throws TransportException {
        throw new TransportException(ConfigurationError.INVALID_INPUT_TYPE,
                "The %s transport can not be used as an input, uri=%s.", getProtocol(), uri);
    }

    @Override
    public void prepareReceiver(String receiver) throws TransportException {
        throw new TransportException(ConfigurationError.INVALID_INPUT_TYPE,
                "The %s transport can not be used as an input, uri=%s.", getProtocol(), receiver);
    }

    @Override
    public void shutdown() throws TransportException {
    }

    @Override
    public void stopReceiver(String receiver) throws TransportException {
    }

    public static void convertToNodeTransport(WorkflowQueue queue) {
        TransportUtils.convertFirstTransport(queue, NodeTransport.PROTOCOL);
    }

    public static final String convertToNodeTransport(String orig) {
        return TransportUtils.convertTransport(orig, NodeTransport.PROTOCOL);
    }

    public NodeTransportPortSelector getPortSelector() {
        return portSelector;
    }

    /**
     * currentNode becomes null when the topology has no node with this name.
     */
    @Override
    public void updateRuntimeConfiguration(Configuration value) {
        this.runtimeCfg = value;
        this.currentNode = runtimeCfg.getTopology().getNode(currentNodeName);
    }

}
