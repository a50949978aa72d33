/*
 * Reads topology XML into a Topology model, writes a Topology back out as XML, and lists the
 * changes between two topologies. Parsing starts in configureTopology, which picks the Topology to
 * fill and hands each topology element to fromElement. fromElement builds the model in dependency
 * order: nodes come before the nodesets that include them, and nodesets come before the layout
 * locations and defaults that refer to them. configureStartupConfiguration reads the startup
 * attributes and child elements shared by nodes, nodesets, store, perfmon and project defaults,
 * and addStartupConfigAttributes and addStartupConfigSubElements write the same values back. diff
 * matches items by name in both directions and wraps plain values in small holder classes so they
 * can travel in a ConfigurationChangeSet.
 */
package com.bradato.app.config.modelutils;

import com.bradato.agent.api.JavaStartupConfiguration;
import com.bradato.agent.client.AieStartupConfiguration;
import com.bradato.agent.model.ConfigurationChangeSet;
import com.bradato.app.config.AieProject;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.AbstractLocation;
import com.bradato.app.config.global.ConfigServerStartupConfigurationModel;
import com.bradato.app.config.global.ConfigurationFactory;
import com.bradato.app.config.global.ConnectorLocation;
import com.bradato.app.config.global.Host;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.global.NodeSet;
import com.bradato.app.config.global.NodeStartupConfigurationModel;
import com.bradato.app.config.global.PerfmonServerStartupConfigurationModel;
import com.bradato.app.config.global.ServiceLocation;
import com.bradato.app.config.global.StoreStartupConfigurationModel;
import com.bradato.app.config.global.Topology;
import com.bradato.app.config.global.WorkflowLocation;
import com.bradato.bus.PsbProperties;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.util.BradatoLogger;
import com.bradato.util.StringUtils;
import com.bradato.util.XMLUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.tree.DefaultElement;

/**
 * Parser/Serializer for the XML topology configuration element.
 */
public class TopologyElement {

    /**
     * Used only to warn when a port attribute holds a property reference that gets expanded during
     * parsing.
     */
    private static BradatoLogger log = BradatoLogger.getLogger(TopologyElement.class);

    /**
     * When the source path gives no environment, the configuration's default topology is filled.
     * Otherwise the topology for that environment is used, and it is created and stored in cfg's
     * topology map on first use, so later files for the same environment merge into it.
     * Placeholders are not replaced on this path, because replaceProperties is passed as false.
     */
    public static void configureTopology(Document doc, URI srcUri, Configuration cfg) throws BradatoException {
        String env = AieProject.getEnvironmentFromPath(srcUri);
        Topology topo = null;
        if (env == null) {
            topo = cfg.getTopology();
        } else {
            topo = cfg.getTopology(env);
            if (topo == null) {
                topo = new Topology();
                // The new topology is put in the map before parsing, so it stays registered even
                // if fromElement throws partway through.
                cfg.getTopologies().put(env, topo);
            }
        }

        configureTopology(doc, topo, false);
    }

    /**
     * Each matching topology element is applied to the same Topology in document order, so a later
     * element can add to what an earlier one set or override it.
     */
    public static void configureTopology(Document doc, Topology topo, boolean replaceProperties) throws BradatoException {
        if (replaceProperties) {
            // The document is cloned first so placeholder replacement rewrites only the copy and
            // the caller's document keeps its placeholders.
            doc = (Document) doc.clone();
            ConfigurationFactory.replacePlaceholderProperties(doc);
        }
        for (Element globalElem : XMLUtils.selectNodesInNodeNamespace(doc, "/def:bradato/def:topology")) {
            fromElement(topo, globalElem);
        }
    }

    /**
     * Mutates topo in place and can be called repeatedly on the same Topology. A name that is
     * already present throws for nodes and nodesets, but hosts and locations go straight to the
     * add methods. Sections are read in a fixed order because later ones look up names registered
     * by earlier ones.
     */
    @SuppressWarnings("unchecked")
    public static void fromElement(Topology topo, Element globalElem) throws BradatoException {

        // Project defaults come from attributes on the topology element itself.
        // configureStartupConfiguration updates the existing model in place, or returns it
        // unchanged when none of its attributes are present, so defaults from an earlier element
        // survive a later element that sets none.
        NodeStartupConfigurationModel currentProjectDefaults = topo.getProjectDefaultStartupConfig();
        topo.setProjectDefaultStartupConfig(configureStartupConfiguration(globalElem, currentProjectDefaults, NodeStartupConfigurationModel.class));

        Element hostsElem = XMLUtils.selectSingleNodeInNodeNamespace(globalElem, "def:hosts");
        if (hostsElem != null) {
            for (Element hostElem : XMLUtils.selectNodesInNodeNamespace(hostsElem, "def:host")) {
                // attribute returns null when the name attribute is absent, so a host element
                // without a name ends in a NullPointerException here.
                topo.addHost(new Host(hostElem.attribute("name").getValue()));
            }
        }

        for (Element nodeElem : XMLUtils.selectNodesInNodeNamespace(globalElem, "def:nodes/def:node")) {
            String name = nodeElem.attributeValue("name");
            String host = nodeElem.attributeValue("host");
            NodeStartupConfigurationModel startupCfg = new NodeStartupConfigurationModel();
            // The return value can be ignored because a non-null model is always updated in place
            // and returned.
            configureStartupConfiguration(nodeElem, startupCfg, NodeStartupConfigurationModel.class);
            startupCfg.setNode(name);

            // Starts from the node's own baseport only. Topology-level defaults are not consulted,
            // so each node has to carry a baseport or a port.
            Integer baseport = startupCfg.getBaseport();
            // The older port attribute is read only when baseport is absent. For example,
            // port="7000" with no baseport gives a baseport of 7000, and it is written back later
            // as baseport.
            if (nodeElem.attributeValue("baseport") == null && nodeElem.attributeValue("port") != null) {
                String portstr = nodeElem.attributeValue("port");
                // A property reference is expanded now, so reserialization writes the expanded
                // number rather than the reference.
                if (PsbProperties.referencesAnyProperty(portstr)) {
                    String newportstr = PsbProperties.processValue(portstr);
                    log.warn(PlatformError.CONFIGURATION_ERROR, "The port element is using a property.  This is only recommended for tests" +
                            " because this property will be replaced with the expanded value on reserialization.  Replacing %s with %s",
                            portstr, newportstr);
                    portstr = newportstr;
                }
                // Unlike baseport, this value gets no blank or range check, and a non-numeric
                // value throws NumberFormatException.
                baseport = Integer.valueOf(portstr);
                startupCfg.setBaseport(baseport);
            }
            if (baseport == null) {
                throw new BradatoException(ConfigurationError.MISSING_PROPERTY, "baseport property not defined for node %s", name);
            }
            Node n = new Node(name, host, baseport);
            n.setStartupCfg(startupCfg);
            // did we already add this one?
            if (topo.getNode(name) != null)
                throw new BradatoException(ConfigurationError.DUPLICATE_NAME, "Node name %s already exists in topology", name);
            // The duplicate check runs after the Node is built, so the exception leaves topo
            // without the second node but with any nodes added earlier in this loop.
            topo.addNode(n);
        }

        // A nodeset may include only nodes already in topo, whether from this element's nodes
        // section or from an earlier call.
        for (Element nodesetElem : XMLUtils.selectNodesInNodeNamespace(globalElem, "def:nodesets/def:nodeset")) {
            String name = nodesetElem.attributeValue("name");
            if (topo.getNodeSet(name) != null)
                throw new BradatoException(ConfigurationError.DUPLICATE_NAME, "NodeSet name %s already exists in topology", name);

            // Starts empty and is filled from the include elements in document order.
            NodeSet ns = new NodeSet(name, new Node[] {});
            for (Element includeElem : XMLUtils.selectNodesInNodeNamespace(nodesetElem, "def:include")) {
                String nodeName = includeElem.attributeValue("name");
                Node n = topo.getNode(nodeName);
                if (n != null)
                    ns.add(n);
                else
                    throw new BradatoException(ConfigurationError.INVALID_PROPERTY_VALUE, "Unknown Node %s included in NodeSet %s", nodeName, name);
            }
            // A fresh model is always attached, even when the nodeset element has no startup
            // attributes.
            NodeStartupConfigurationModel startupCfg = new NodeStartupConfigurationModel();
            configureStartupConfiguration(nodesetElem, startupCfg, NodeStartupConfigurationModel.class);
            ns.setStartupCfg(startupCfg);
            topo.addNodeSet(ns);
        }

        // Configure the perfmon server
        Element perfmonServerElem = XMLUtils.selectSingleNodeInNodeNamespace(globalElem, "def:perfmonserver");
        // An empty perfmonserver element makes the helper return null, which clears any perfmon
        // configuration set earlier.
        if (perfmonServerElem != null) {
            topo.setPerfmonServerCfg(configurePerfmonServerStartupConfiguration(perfmonServerElem));
        }

        // configure base cluster
        topo.setBaseCluster(BaseClusterElement.fromElement(topo.getBaseCluster(), globalElem));

        // configure the store
        Element singleStoreElem = XMLUtils.selectSingleNodeInNodeNamespace(globalElem, "def:store");
        // A store element directly under topology takes precedence, and a stores element is read
        // only when there is none. An empty direct store yields null and clears an earlier store
        // configuration.
        Element multiStoreElem = XMLUtils.selectSingleNodeInNodeNamespace(globalElem, "def:stores");
        if (singleStoreElem != null) {
            topo.setStoreServerCfg(configureStoreStartupConfiguration(singleStoreElem));
        } else if (multiStoreElem != null) {
            // configure and handle for the single and the multi support...
            StoreStartupConfigurationModel multiModel = configureStoreStartupConfiguration(multiStoreElem);
            // Inside stores, attributes on the stores element form the base, and a nested store is
            // applied on top of them through updateIfSet.
            singleStoreElem = XMLUtils.selectSingleNodeInNodeNamespace(multiStoreElem, "def:store");
            StoreStartupConfigurationModel singleModel = singleStoreElem != null ? configureStoreStartupConfiguration(singleStoreElem) : null;
            if (multiModel != null) {
                if (singleModel != null) {
                    multiModel.updateIfSet(singleModel);
                }
                topo.setStoreServerCfg(multiModel);
            } else {
                // When stores itself has no attributes, the nested store's model is used alone,
                // which is null if there is no nested store or it is empty.
                topo.setStoreServerCfg(singleModel);
            }
        }

        // configure the layout
        Element topologyElem = XMLUtils.selectSingleNodeInNodeNamespace(globalElem, "def:layout");
        if (topologyElem != null) {
            String defaultServiceNodeSetName = topologyElem.attributeValue("default-service-nodeset");
            if (defaultServiceNodeSetName != null) {
                // Default service and connector nodesets are not validated. An unknown name sets
                // the default to null.
                NodeSet serviceNs = topo.getNodeSet(defaultServiceNodeSetName);
                topo.setDefaultServiceNodeSet(serviceNs);
            }
            String defaultConnectorNodeSetName = topologyElem.attributeValue("default-connector-nodeset");
            if (defaultConnectorNodeSetName != null) {
                NodeSet connectorNs = topo.getNodeSet(defaultConnectorNodeSetName);
                topo.setDefaultConnectorNodeSet(connectorNs);
            }
            String defaultIngestWorkflowNodeSetName = topologyElem.attributeValue("default-ingest-nodeset");
            if (defaultIngestWorkflowNodeSetName != null) {
                // Ingest and query defaults go through checkNodeset, so an unknown name throws.
                // With singleRequired false, a nodeset of any size is accepted.
                NodeSet workflowNs = checkNodeset(topo, defaultIngestWorkflowNodeSetName, false);
                topo.setDefaultIngestWorkflowNodeSet(workflowNs);
            }
            String defaultQueryWorkflowNodeSetName = topologyElem.attributeValue("default-query-nodeset");
            if (defaultQueryWorkflowNodeSetName != null) {
                NodeSet workflowNs = checkNodeset(topo, defaultQueryWorkflowNodeSetName, false);
                topo.setDefaultQueryWorkflowNodeSet(workflowNs);
            }

            // The name attribute is optional. Each nested include creates a further location with
            // the same nodeset.
            for (Element serviceLocationElem : XMLUtils.selectNodesInNodeNamespace(topologyElem, "def:service-location")) {
                String name = serviceLocationElem.attributeValue("name", null);
                String nodeSetName = serviceLocationElem.attributeValue("nodeset");
                NodeSet ns = topo.getNodeSet(nodeSetName);
                // The nodeset is checked only when a location is actually created, so a
                // service-location with neither a name nor includes passes even if its nodeset is
                // unknown.
                if (name != null) {
                    ServiceLocation sl = new ServiceLocation(name, ns);
                    sl.setSource(AbstractLocation.Source.SetByUser);
                    topo.addServiceLocation(sl);
                    if (ns == null)
                        throw new BradatoException(ConfigurationError.NODESET_DOES_NOT_EXIST, "Service location nodeset %s for service %s not defined", nodeSetName, name);
                }

                for (Element serviceLocationIncludeElem : XMLUtils.selectNodesInNodeNamespace(serviceLocationElem, "def:include")) {
                    ServiceLocation sl = new ServiceLocation(serviceLocationIncludeElem.attributeValue("name"), ns);
                    sl.setSource(AbstractLocation.Source.SetByUser);
                    topo.addServiceLocation(sl);
                    if (ns == null)
                        throw new BradatoException(ConfigurationError.NODESET_DOES_NOT_EXIST, "Service location nodeset %s for service %s not defined", nodeSetName, sl.getServiceName());
                }
            }

            // For connector locations the nodeset is checked before anything is added, even when
            // there is no name and there are no includes.
            for (Element connectorLocationElem : XMLUtils.selectNodesInNodeNamespace(topologyElem, "def:connector-location")) {
                String name = connectorLocationElem.attributeValue("name", null);
                String nodeSetName = connectorLocationElem.attributeValue("nodeset");
                NodeSet ns = topo.getNodeSet(nodeSetName);
                if (ns == null)
                    throw new BradatoException(ConfigurationError.NODESET_DOES_NOT_EXIST, "Connector location nodeset %s for connector %s not defined", nodeSetName, name);
                if (name != null) {
                    ConnectorLocation cl = new ConnectorLocation(name, ns);
                    cl.setSource(AbstractLocation.Source.SetByUser);
                    topo.addConnectorLocation(cl);
                }
                for (Element connectorLocationIncludeElem : XMLUtils.selectNodesInNodeNamespace(connectorLocationElem, "def:include")) {
                    ConnectorLocation cl = new ConnectorLocation(connectorLocationIncludeElem.attributeValue("name"), ns);
                    cl.setSource(AbstractLocation.Source.SetByUser);
                    topo.addConnectorLocation(cl);
                }
            }

            for (Element workflowLocationElem : XMLUtils.selectNodesInNodeNamespace(topologyElem, "def:workflow-location")) {
                String name = workflowLocationElem.attributeValue("name");
                String nodeSetName = workflowLocationElem.attributeValue("nodeset");
                // The scheme applies to the named location and to every include under it. It
                // defaults to "defaultDistributionScheme" when absent.
                String scheme = workflowLocationElem.attributeValue("scheme", "defaultDistributionScheme");
                String delete = workflowLocationElem.attributeValue("delete", null);
                // delete="true" removes the workflow location with this name, such as one defined
                // by an earlier file, and skips the element. Its includes and its nodeset are then
                // ignored and not checked.
                if ("true".equals(delete)) {
                    topo.removeWorkflowLocation(name);
                    continue;
                }

                NodeSet ns = topo.getNodeSet(nodeSetName);
                if (ns == null)
                    throw new BradatoException(ConfigurationError.NODESET_DOES_NOT_EXIST, "Workflow location nodeset %s for workflow %s not defined", nodeSetName, name);
                if (name != null) {
                    WorkflowLocation wl = new WorkflowLocation(name, scheme, ns);
                    wl.setSource(AbstractLocation.Source.SetByUser);
                    topo.addWorkflowLocation(wl);
                }
                for (Element workflowLocationIncludeElem : XMLUtils.selectNodesInNodeNamespace(workflowLocationElem, "def:include")) {
                    WorkflowLocation wl = new WorkflowLocation(workflowLocationIncludeElem.attributeValue("name"), scheme, ns);
                    wl.setSource(AbstractLocation.Source.SetByUser);
                    topo.addWorkflowLocation(wl);
                }
            }
        }
        // An absent agentPort leaves the current value. A non-numeric value throws
        // NumberFormatException.
        String agentPortString = globalElem.attributeValue("agentPort");
        if (agentPortString != null) {
            int agentPort = Integer.parseInt(agentPortString);
            topo.setAgentPort(agentPort);
        }

    }

    /**
     * Passing null means the result is null when the element carries no recognised startup values.
     */
    private static StoreStartupConfigurationModel configureStoreStartupConfiguration(Element storeElem) throws BradatoException {
        return configureStartupConfiguration(storeElem, null, StoreStartupConfigurationModel.class);
    }

    /**
     * Read in and initialize a PerfmonServerStartupConfigurationModel.
     *
     * @param elem "perfmonserver"
     * @return null if the model has no values on it, otherwise a new instance of the PerfmonServerStartupConfigurationModel
     * @throws BradatoException
     */
    private static PerfmonServerStartupConfigurationModel configurePerfmonServerStartupConfiguration(Element elem)
            throws BradatoException {

        // The result is null only when neither the shared startup attributes nor metricsDays are
        // present. For example, perfmonserver with only metricsDays="7" gets no base model, so a
        // new model is created with 7 metrics days and returned.
        boolean hasBaseValues = false;
        boolean foundSomething = false;
        PerfmonServerStartupConfigurationModel res =
                configureStartupConfiguration(elem, null, PerfmonServerStartupConfigurationModel.class);
        if (res == null) {
            res = new PerfmonServerStartupConfigurationModel();
        } else {
            hasBaseValues = true;
        }
        String metricsDays = elem.attributeValue("metricsDays");
        if (metricsDays != null) {
            res.setMetricsDays(Integer.parseInt(metricsDays));
            foundSomething = true;
        }
        if (!hasBaseValues && !foundSomething) {
            return null;
        }
        return res;
    }

    /**
     * When startupCfg is non-null it is changed in place and returned whether or not anything was
     * found. When it is null, a new instance is created, filled and returned only if at least one
     * value was found, and otherwise null is returned. Values are only ever set or added, never
     * cleared, so repeated calls on one model accumulate.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AieStartupConfiguration> T configureStartupConfiguration(Element elem, T startupCfg, Class<T> clazz)
            throws BradatoException {
        T orig = startupCfg;
        if (startupCfg == null) {
            try {
                // Needs an accessible no-argument constructor. A failure is reported as a code
                // error rather than a configuration error.
                startupCfg = clazz.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new BradatoException(PlatformError.CODE_ERROR, e, "Exception creating new config class");
            }
        }
        boolean foundSomething = false;
        String memStr = elem.attributeValue("maxmem");
        if (memStr != null) {
            long memval = 0;
            // maxmem accepts a G, M or K suffix in either case, or a bare byte count. For example
            // "2g" gives 2 * 1024^3 = 2147483648 bytes, and "512m" gives 536870912 bytes. A
            // non-numeric prefix throws NumberFormatException here, not an BradatoException.
            if (memStr.endsWith("G") || memStr.endsWith("g")) {
                memval = Long.parseLong(memStr.substring(0, memStr.length() - 1)) * 1024 * 1024 * 1024;
            } else if (memStr.endsWith("M") || memStr.endsWith("m")) {
                memval = Long.parseLong(memStr.substring(0, memStr.length() - 1)) * 1024 * 1024;
            } else if (memStr.endsWith("K") || memStr.endsWith("k")) {
                memval = Long.parseLong(memStr.substring(0, memStr.length() - 1)) * 1024;
            } else {
                memval = Long.parseLong(memStr);
            }
            // The value is stored in megabytes. For example, "2g" gives 2147483648 bytes, which is
            // stored as 2048. "1000k" gives 1024000 bytes, which is below 1048576 and throws. Zero
            // or a negative value sets nothing but still counts as found.
            if (memval > 0) {
                if (memval < 1024 * 1024)
                    throw new BradatoException(ConfigurationError.INVALID_PROPERTY_VALUE,
                            "maxmem set to %s, which is too low; units of g, m, and k are accepted", memStr);
                startupCfg.setMaxMemory(memval / 1024 / 1024);
            }
            foundSomething = true;
        }
        if (elem.attributeValue("host") != null) {
            startupCfg.setHost(elem.attributeValue("host"));
            foundSomething = true;
        }
        String baseportString = elem.attributeValue("baseport");
        if (baseportString != null) {

            // The same property expansion and warning apply as for a node's port attribute.
            if (PsbProperties.referencesAnyProperty(baseportString)) {
                String newportstr = PsbProperties.processValue(baseportString);
                log.warn(PlatformError.CONFIGURATION_ERROR, "The baseport element is using a property.  This is only recommended for tests" +
                        " because this property will be replaced with the expanded value on reserialization.  Replacing %s with %s",
                        baseportString, newportstr);
                baseportString = newportstr;
            }

            // Checked after expansion, so a property that expands to blank is rejected here.
            if (StringUtils.isBlank(baseportString)) {
                throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, "baseport is blank!");
            }

            // it must be an integer
            int baseportInteger = -1;
            try {
                // Parse errors are rethrown as a configuration exception so the bad value shows up
                // in the message.
                baseportInteger = Integer.parseInt(baseportString);
            } catch (NumberFormatException nfe) {
                throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, "baseport of '%s' is not a valid port number!",
                        baseportString);
            }

            // it must be positive
            if (baseportInteger < 0) {
                throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION,
                        "baseport of '%d' is not a valid port number...cannot be negative!", baseportInteger);
            }
            // Accepted range is 0 to 65535 inclusive, so 0 is allowed.
            if (baseportInteger > 65535) {
                throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION,
                        "baseport of '%d' is not a valid port number...cannot be higher than 65535!", baseportInteger);
            }

            startupCfg.setBaseport(baseportInteger);
            foundSomething = true;
        }
        if (elem.attributeValue("debugport") != null) {
            // Unlike baseport, debugport has no range check, and a non-numeric value throws
            // NumberFormatException.
            startupCfg.setDebugPort(Integer.parseInt(elem.attributeValue("debugport")));
            foundSomething = true;
        }
        if (elem.attributeValue("debugSuspendOnStartup") != null) {
            // Boolean.parseBoolean returns true only for "true" in any case. Any other text gives
            // false rather than an error.
            startupCfg.setDebugSuspendOnStartup(Boolean.parseBoolean(elem.attributeValue("debugSuspendOnStartup")));
            foundSomething = true;
        }
        if (elem.attributeValue("gc") != null) {
            // The gc attribute is upper-cased before the enum lookup, so it is case-insensitive.
            // An unknown name throws IllegalArgumentException, not an BradatoException.
            startupCfg.setGcType(JavaStartupConfiguration.GcType.valueOf(elem.attributeValue("gc").toUpperCase()));
            foundSomething = true;
        }
        if (elem.attributeValue("datadir") != null) {
            startupCfg.setDataDirectory(elem.attributeValue("datadir"));
            foundSomething = true;
        }
        if (elem.attributeValue("projectdir") != null) {
            startupCfg.setProjectDirectory(elem.attributeValue("projectdir"));
            foundSomething = true;
        }
        if (elem.attributeValue("logdir") != null) {
            startupCfg.setLogDirectory(elem.attributeValue("logdir"));
            foundSomething = true;
        }

        // Arguments are appended in document order to any existing list, so a model passed in
        // again keeps its earlier arguments, and duplicates are kept.
        for (Element argElem : XMLUtils.selectNodesInNodeNamespace(elem, "def:jvmArgument")) {
            if (startupCfg.getJvmArguments() == null) {
                startupCfg.setJvmArguments(new ArrayList<String>());
            }
            startupCfg.getJvmArguments().add(argElem.attributeValue("value"));
            foundSomething = true;
        }

        // A repeated property name overwrites the earlier value, so the last one in the document
        // wins.
        for (Element argElem : XMLUtils.selectNodesInNodeNamespace(elem, "def:jvmProperty")) {
            if (startupCfg.getProperties() == null) {
                startupCfg.setProperties(new HashMap<String, String>());
            }
            startupCfg.getProperties().put(argElem.attributeValue("name"), argElem.attributeValue("value"));
            foundSomething = true;
        }

        // The same last-wins rule applies to repeated environment variable names.
        for (Element argElem : XMLUtils.selectNodesInNodeNamespace(elem, "def:environmentVariable")) {
            if (startupCfg.getEnvironmentVariables() == null) {
                startupCfg.setEnvironmentVariables(new HashMap<String, String>());
            }
            startupCfg.getEnvironmentVariables().put(argElem.attributeValue("name"), argElem.attributeValue("value"));
            foundSomething = true;
        }

        if (foundSomething) {
            return startupCfg;
        } else {
            return orig;
        }

    }

    /**
     * Every call in this class passes singleRequired as false, so only existence is checked. A
     * true value would also require exactly one node.
     */
    private static NodeSet checkNodeset(Topology topo, String name, boolean singleRequired) throws BradatoException {
        NodeSet workflowNs = topo.getNodeSet(name);
        if (workflowNs == null)
            throw new BradatoException(ConfigurationError.NODESET_DOES_NOT_EXIST, "Workflow nodeset %s not defined", name);

        if (singleRequired && workflowNs.size() != 1)
            throw new BradatoException(ConfigurationError.INCOMPATIBLE_CONFIGURATION, "Workflow nodeset %s must contain a single node", name);
        return workflowNs;
    }

    /**
     * Computes the changes between two topologies.
     *
     * @param topo1 the old topology
     * @param topo2 the new topology
     * @param includeDynamic if true the workflow, connector and service locations and default nodesets are compared
     * @param includeNonDynamic if true the agent port, nodes, nodesets, hosts, base cluster and server configurations are compared
     */
    public static List<? extends ConfigurationChangeSet<?>> diff(Topology topo1, Topology topo2, boolean includeDynamic, boolean includeNonDynamic) {
        // The two flags select independent groups. With both false the result is an empty list,
        // and with both true the list holds the non-dynamic changes followed by the dynamic ones.
        ArrayList<ConfigurationChangeSet<?>> res = new ArrayList<>();

        // Each change is a pair of old and new. A null old value means the item was added and a
        // null new value means it was removed. The agent port comparison unboxes both values, so
        // both topologies need a non-null port.
        if (includeNonDynamic) {

            // at this level we need to check for the agent port
            if (topo1.getAgentPort().intValue() != topo2.getAgentPort().intValue()) {
                // the agent port changed...don't want to accidentally do "null"
                res.add(new ConfigurationChangeSet<>(new TopologyAgentPort(topo1.getAgentPort()), new TopologyAgentPort(topo2.getAgentPort())));
            }

            // see what's changed in the nodes
            for (Node nd1 : topo1.getNodes()) {
                // A node missing from topo2 gives (nd1, null), and a node that differs by equals
                // gives (nd1, nd2). The next loop adds (null, nd2) for nodes that exist only in
                // topo2.
                Node nd2 = topo2.getNode(nd1.getName());
                if (nd2 == null || !nd1.equals(nd2)) {
                    res.add(new ConfigurationChangeSet<>(nd1, nd2));
                }
            }
            for (Node nd2 : topo2.getNodes()) {
                Node nd1 = topo1.getNode(nd2.getName());
                if (nd1 == null) {
                    res.add(new ConfigurationChangeSet<>(null, nd2));
                }
            }

            // see what's changed in the nodesets
            for (NodeSet ns1 : topo1.getNodeSets()) {
                // Nodesets named "*" or sharing a node's name are skipped, the same rule
                // serialization uses, so changes to them appear through the node comparison
                // instead.
                if (!ns1.getName().equals("*") && topo1.getNode(ns1.getName()) == null) {
                    NodeSet ns2 = topo2.getNodeSet(ns1.getName());
                    if (ns2 == null || !ns1.equals(ns2)) {
                        res.add(new ConfigurationChangeSet<>(ns1, ns2));
                    }
                }
            }
            for (NodeSet ns2 : topo2.getNodeSets()) {
                if (!ns2.getName().equals("*") && topo2.getNode(ns2.getName()) == null) {
                    if (topo1.getNodeSet(ns2.getName()) == null) {
                        res.add(new ConfigurationChangeSet<>(null, ns2));
                    }
                }
            }

            // see what's changed in the hosts
            for (Host h1 : topo1.getHosts()) {
                // Hosts are compared by name only, so there is no changed-host case, only removed
                // and added.
                if (topo2.getHost(h1.getName()) == null) {
                    res.add(new ConfigurationChangeSet<>(h1, null));
                }
            }

            for (Host h2 : topo2.getHosts()) {
                if (topo1.getHost(h2.getName()) == null) {
                    res.add(new ConfigurationChangeSet<>(null, h2));
                }
            }

            // see what's changed in the base cluster
            res.addAll(BaseClusterElement.diff(topo1.getBaseCluster(), topo2.getBaseCluster()));

            // see what's changed in the store
            StoreStartupConfigurationModel ss1 = topo1.getStoreServerCfg();
            StoreStartupConfigurationModel ss2 = topo2.getStoreServerCfg();
            // The change set is recorded when exactly one side is null or when both exist and
            // differ by equals.
            if ((ss1 == null && ss2 != null) || (ss1 != null && ss2 == null) || (ss1 != null && !ss1.equals(ss2))) {
                res.add(new ConfigurationChangeSet<>(ss1, ss2));
            }

            // see what's changed in the perfmon server
            PerfmonServerStartupConfigurationModel perf1 = topo1.getPerfmonServerCfg();
            PerfmonServerStartupConfigurationModel perf2 = topo2.getPerfmonServerCfg();
            if ((perf1 == null && perf2 != null) || (perf1 != null && perf2 == null) || (perf1 != null && !perf1.equals(perf2))) {
                res.add(new ConfigurationChangeSet<>(perf1, perf2));
            }

            // see what's changed in the default config settings
            AieStartupConfiguration defcfg1 = topo1.getProjectDefaultStartupConfig();
            AieStartupConfiguration defcfg2 = topo2.getProjectDefaultStartupConfig();
            if ((defcfg1 == null && defcfg2 != null) || (defcfg1 != null && defcfg2 == null) || (defcfg1 != null && !defcfg1.equals(defcfg2))) {
                res.add(new ConfigurationChangeSet<>(defcfg1, defcfg2));
            }
        }

        // Locations are matched by workflow, connector or service name. A location missing from
        // topo2 compares unequal to null under the usual equals contract and is reported as (old,
        // null).
        if (includeDynamic) {
            // see what's changed in the workflow locations
            for (WorkflowLocation oldLoc : topo1.getWorkflowLocations()) {
                WorkflowLocation newLoc = topo2.getWorkflowLocation(oldLoc.getWorkflowName());
                if (!oldLoc.equals(newLoc)) {
                    res.add(new ConfigurationChangeSet<>(oldLoc, newLoc));
                }
            }
            for (WorkflowLocation newLoc : topo2.getWorkflowLocations()) {
                if (topo1.getWorkflowLocation(newLoc.getWorkflowName()) == null) {
                    // The explicit type argument is needed because the null old value gives the
                    // compiler nothing to infer the type from.
                    res.add(new ConfigurationChangeSet<AbstractLocation>(null, newLoc));
                }
            }

            // see what's changed in the connector locations
            for (ConnectorLocation oldLoc : topo1.getConnectorLocations()) {
                ConnectorLocation newLoc = topo2.getConnectorLocation(oldLoc.getConnectorName());
                if (!oldLoc.equals(newLoc)) {
                    res.add(new ConfigurationChangeSet<>(oldLoc, newLoc));
                }
            }
            for (ConnectorLocation newLoc : topo2.getConnectorLocations()) {
                if (topo1.getConnectorLocation(newLoc.getConnectorName()) == null) {
                    res.add(new ConfigurationChangeSet<AbstractLocation>(null, newLoc));
                }
            }

            // see what's changed in the service locations
            for (ServiceLocation oldLoc : topo1.getServiceLocations()) {
                ServiceLocation newLoc = topo2.getServiceLocation(oldLoc.getServiceName());
                if (!oldLoc.equals(newLoc)) {
                    res.add(new ConfigurationChangeSet<>(oldLoc, newLoc));
                }
            }
            for (ServiceLocation newLoc : topo2.getServiceLocations()) {
                if (topo1.getServiceLocation(newLoc.getServiceName()) == null) {
                    res.add(new ConfigurationChangeSet<AbstractLocation>(null, newLoc));
                }
            }

            // see what changed in the default nodesets
            addDiffForDefaultNodesets(topo1.getDefaultIngestWorkflowNodeSet(), topo2.getDefaultIngestWorkflowNodeSet(), res);
            addDiffForDefaultNodesets(topo1.getDefaultQueryWorkflowNodeSet(), topo2.getDefaultQueryWorkflowNodeSet(), res);
            addDiffForDefaultNodesets(topo1.getDefaultServiceNodeSet(), topo2.getDefaultServiceNodeSet(), res);
            addDiffForDefaultNodesets(topo1.getDefaultConnectorNodeSet(), topo2.getDefaultConnectorNodeSet(), res);
        }

        return res;

    }

    /**
     * Only names are compared. For example, changing the default ingest nodeset from "admin" to
     * "workers" records a pair of DefaultNodeset wrappers. A membership change inside a nodeset
     * with the same name is not reported here and shows up in the nodeset comparison instead.
     */
    private static void addDiffForDefaultNodesets(NodeSet ns1, NodeSet ns2, List<ConfigurationChangeSet<?>> res) {
        // we don't want to make an attempt to diff the whole set, so just compare the names of the node sets

        if (ns1 == null && ns2 != null) {
            res.add(new ConfigurationChangeSet<>(null, new DefaultNodeset(ns2.getName())));
        } else if (ns1 != null && ns2 == null) {
            res.add(new ConfigurationChangeSet<>(new DefaultNodeset(ns1.getName()), null));
        } else if (ns1 != null && ns2 != null) {
            if (!ns1.getName().equals(ns2.getName())) {
                res.add(new ConfigurationChangeSet<>(new DefaultNodeset(ns1.getName()), new DefaultNodeset(ns2.getName())));
            }
        }

    }

    /**
     * Wraps the name of a default nodeset to assist in the serialization process.
     */
    public static class DefaultNodeset {

        /**
         * Only the name is held, so two wrappers stand for the same default when their names
         * match.
         */
        private final String nodesetName;

        public DefaultNodeset(final String nodesetName) {
            this.nodesetName = nodesetName;
        }

        public String getNodesetName() {
            return nodesetName;
        }
    }

    /**
     * Wraps the default server config to assist in the serialization process.
     */
    public static class ConfigServerDefaults {

        /**
         * Holds whatever model is passed in, which may be null.
         */
        private final ConfigServerStartupConfigurationModel defaults;

        public ConfigServerDefaults(ConfigServerStartupConfigurationModel model) {
            this.defaults = model;
        }

        public ConfigServerStartupConfigurationModel getDefaults() {
            return this.defaults;
        }
    }

    /**
     * Wraps the topology agent port to assist in the serialization process.
     */
    public static class TopologyAgentPort {

        private final Integer agentPort;

        public TopologyAgentPort(Integer model) {
            this.agentPort = model;
        }

        /**
         * The stored Integer is unboxed on read, so a wrapper built from null throws
         * NullPointerException here.
         */
        public int getAgentPort() {
            return this.agentPort;
        }
    }

    /**
     * Builds the XML element representation of the given topology.
     *
     * @param topo topology of interest. Cannot be null.
     * @param includeNodes if true the nodes element and all its children are included
     * @param includeLayout if true the layout element and all its children are included
     * @return the topology's XML element representation derived from the topology object
     */
    public static final Element getConfigurationAsElement(Topology topo, boolean includeNodes, boolean includeLayout) {
        // Elements are created without a namespace and moved into the default configuration
        // namespace at the end. When includeNodes is set, children are written in this order: base
        // cluster, store, perfmonserver, nodes, nodesets, then hosts if there are any.
        Element topoElem = new DefaultElement("topology");

        if (includeNodes) {
            // Integer.toString unboxes the port, so topo needs a non-null agent port when nodes
            // are included.
            topoElem.addAttribute("agentPort", Integer.toString(topo.getAgentPort()));

            BaseClusterElement.toElement(topoElem, topo.getBaseCluster());

            if (topo.getStoreServerCfg() != null) {
                Element store = topoElem.addElement("store");
                // The host is written before the shared attributes, which write it again with the
                // same value. dom4j's addAttribute updates an existing attribute rather than
                // adding a duplicate.
                addStoreStartupConfigAttributes(store, topo.getStoreServerCfg());
                addStartupConfigSubElements(store, topo.getStoreServerCfg());
            }

            if (topo.getPerfmonServerCfg() != null) {
                // Add the perfmon element
                Element pel = topoElem.addElement("perfmonserver");
                addPerfmonServerStartupConfigAttributes(pel, topo.getPerfmonServerCfg());
                addStartupConfigSubElements(pel, topo.getPerfmonServerCfg());
            }

            Element nodes = topoElem.addElement("nodes");
            for (Node n : topo.getNodes()) {
                Element node = nodes.addElement("node");
                node.addAttribute("name", n.getName());
                node.addAttribute("host", n.getHost());
                // addStartupConfigAttributes below can write baseport again from the startup
                // model, and the value written last is kept. A node read with the legacy port
                // attribute always comes back out as baseport.
                node.addAttribute("baseport", n.getBasePort() + "");
                addStartupConfigAttributes(node, n.getStartupCfg());
                addStartupConfigSubElements(node, n.getStartupCfg());
            }

            Element nodesets = topoElem.addElement("nodesets");
            // don't rewrite the singly-linked nodesets...they get rewritten by adding the node
            for (NodeSet ns : topo.getNodeSets()) {
                if (!ns.getName().equals("*")) {
                    // Nodesets named "*" or named after a node are left out so that reading the
                    // output back does not hit a duplicate-name error. These are the same sets the
                    // diff skips.
                    if (topo.getNode(ns.getName()) == null) {
                        Element nodeset = nodesets.addElement("nodeset");
                        nodeset.addAttribute("name", ns.getName());
                        // The generated comment is added only for a nodeset named "admin" and is
                        // not read back by fromElement.
                        if (ns.getName().equals("admin")) {
                            nodeset.addComment("Generated: The admin nodeset must contain exactly one node.");
                        }
                        addStartupConfigAttributes(nodeset, ns.getStartupCfg());
                        for (Node n : ns) {
                            Element include = nodeset.addElement("include");
                            include.addAttribute("name", n.getName());
                        }
                        addStartupConfigSubElements(nodeset, ns.getStartupCfg());
                    }
                }
            }

            // The hosts element is written only when there is at least one host, and a null host
            // collection is tolerated.
            if (topo.getHosts() != null && topo.getHosts().size() > 0) {
                Element hostsElem = topoElem.addElement("hosts");
                for (Host host : topo.getHosts()) {
                    Element hostElem = hostsElem.addElement("host");
                    hostElem.addAttribute("name", host.getName());
                }
            }

            // Project defaults go onto the topology element itself, which is where fromElement
            // reads them from.
            addStartupConfigAttributes(topoElem, topo.getProjectDefaultStartupConfig());
            addStartupConfigSubElements(topoElem, topo.getProjectDefaultStartupConfig());
        }

        if (includeLayout) {
            // A layout element is always written when includeLayout is set, even if it ends up
            // with no attributes or children.
            Element layout = topoElem.addElement("layout");
            if (topo.getDefaultServiceNodeSet() != null) {
                layout.addAttribute("default-service-nodeset", topo.getDefaultServiceNodeSet().getName());
            }
            if (topo.getDefaultIngestWorkflowNodeSet() != null) {
                layout.addAttribute("default-ingest-nodeset", topo.getDefaultIngestWorkflowNodeSet().getName());
            }
            if (topo.getDefaultQueryWorkflowNodeSet() != null) {
                layout.addAttribute("default-query-nodeset", topo.getDefaultQueryWorkflowNodeSet().getName());
            }
            if (topo.getDefaultConnectorNodeSet() != null) {
                layout.addAttribute("default-connector-nodeset", topo.getDefaultConnectorNodeSet().getName());
            }

            for (ServiceLocation sl : topo.getServiceLocations()) {
                layout.add(locationAsElement(sl, "service-location"));
            }
            for (WorkflowLocation wl : topo.getWorkflowLocations()) {
                layout.add(locationAsElement(wl));
            }
            for (ConnectorLocation cl : topo.getConnectorLocations()) {
                layout.add(locationAsElement(cl));
            }
        }
        // Moving every element into the default namespace makes the output match the def-prefixed
        // XPath lookups used while parsing.
        XMLUtils.changeNamespace(topoElem, new Namespace("", "http://www.bradato.com/configuration/config"));
        return topoElem;
    }

    /**
     * The scheme is written only when set. A location parsed without one carries the
     * "defaultDistributionScheme" default, which is then written out explicitly.
     */
    public static Element locationAsElement(WorkflowLocation wl) {
        Element el = locationAsElement(wl, "workflow-location");
        if (wl.getSchemeName() != null) {
            el.addAttribute("scheme", wl.getSchemeName());
        }
        return el;
    }

    public static Element locationAsElement(ConnectorLocation wl) {
        return locationAsElement(wl, "connector-location");
    }

    public static Element locationAsElement(ServiceLocation wl) {
        return locationAsElement(wl, "service-location");
    }

    /**
     * Name and nodeset are each optional. Includes are never produced, so a location read from an
     * include element is written back as its own named element.
     */
    private static Element locationAsElement(AbstractLocation loc, String elName) {
        Element el = DocumentHelper.createElement(elName);
        if (loc.getName() != null) {
            el.addAttribute("name", loc.getName());
        }
        if (loc.getNodeSet() != null) {
            el.addAttribute("nodeset", loc.getNodeSet().getName());
        }
        return el;
    }

    /**
     * Used only for the store. It writes host ahead of the shared attributes, which can write it
     * again.
     */
    private static void addStoreStartupConfigAttributes(Element store, StoreStartupConfigurationModel storeCfg) {
        if (storeCfg.getHost() != null) {
            store.addAttribute("host", storeCfg.getHost());
        }
        addStartupConfigAttributes(store, storeCfg);
    }

    /**
     * Store the Perfmon Server configuration to the XML.
     * 
     * @param node
     * @param perfCfg
     */
    private static void addPerfmonServerStartupConfigAttributes(Element node, PerfmonServerStartupConfigurationModel perfCfg) {
        // Set the Metrics Days
        if (perfCfg.getMetricsDays() != null) {
            // Written only when set, which matches the perfmon parser treating a missing
            // metricsDays as no value.
            node.addAttribute("metricsDays", "" + perfCfg.getMetricsDays());
        }

        // Add in the rest of the attributes
        addStartupConfigAttributes(node, perfCfg);
    }

    /**
     * Child elements are written in this order: JVM arguments, JVM properties, environment
     * variables. Map entries come out in the map's iteration order, which for the HashMap built
     * during parsing is unspecified. A null model writes nothing.
     */
    public static void addStartupConfigSubElements(Element node, AieStartupConfiguration nodeCfg) {
        if (nodeCfg == null) {
            return;
        }

        if (nodeCfg.getJvmArguments() != null) {
            for (String arg : nodeCfg.getJvmArguments()) {
                Element jvmarg = node.addElement("jvmArgument");
                jvmarg.addAttribute("value", arg);
            }
        }
        if (nodeCfg.getProperties() != null) {
            for (Map.Entry<String, String> entry : nodeCfg.getProperties().entrySet()) {
                Element propEl = node.addElement("jvmProperty");
                propEl.addAttribute("name", entry.getKey());
                propEl.addAttribute("value", entry.getValue());
            }
        }
        if (nodeCfg.getEnvironmentVariables() != null) {
            for (Map.Entry<String, String> entry : nodeCfg.getEnvironmentVariables().entrySet()) {
                Element environmentVariableElement = node.addElement("environmentVariable");
                environmentVariableElement.addAttribute("name", entry.getKey());
                environmentVariableElement.addAttribute("value", entry.getValue());
            }
        }
    }

    /**
     * Only non-null values are written, so an unset field round-trips as absent rather than as a
     * default.
     */
    public static void addStartupConfigAttributes(Element node, AieStartupConfiguration nodeCfg) {
        // nodeCfg may be null

        if (nodeCfg == null) {
            return;
        }

        if (nodeCfg.getHost() != null) {
            node.addAttribute("host", nodeCfg.getHost());
        }
        if (nodeCfg.getBaseport() != null) {
            node.addAttribute("baseport", "" + nodeCfg.getBaseport());
        }
        if (nodeCfg.getDebugPort() != null) {
            node.addAttribute("debugport", "" + nodeCfg.getDebugPort());
        }
        if (nodeCfg.getDebugSuspendOnStartup() != null) {
            node.addAttribute("debugSuspendOnStartup", "" + nodeCfg.getDebugSuspendOnStartup());
        }
        if (nodeCfg.getDataDirectory() != null) {
            node.addAttribute("datadir", nodeCfg.getDataDirectory());
        }
        // The GC type is written from storedGcType. The parser upper-cases the gc attribute, so
        // the enum's name reads back correctly.
        if (nodeCfg.storedGcType() != null) {
            node.addAttribute("gc", nodeCfg.storedGcType().toString());
        }

        if (nodeCfg.getLogDirectory() != null) {
            node.addAttribute("logdir", nodeCfg.getLogDirectory());
        }
        if (nodeCfg.getProjectDirectory() != null) {
            node.addAttribute("projectdir", nodeCfg.getProjectDirectory());
        }

        // Max memory is held in megabytes, so it is written with an "m" suffix. For example, 2048
        // becomes "2048m", which parses back to 2147483648 bytes and is stored again as 2048.
        if (nodeCfg.getMaxMemory() != null) {
            node.addAttribute("maxmem", "" + nodeCfg.getMaxMemory() + "m");
        }
    }
}
