package com.bradato.app.config;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.admin.api.model.TransportDefinition;
import com.bradato.admin.api.model.config.ModelSecurityInfo;
import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.config.feature.SystemFeatureContainer;
import com.bradato.app.config.global.AbstractLocation;
import com.bradato.app.config.global.ConnectorLocation;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.global.NodeSet;
import com.bradato.app.config.global.ServiceLocation;
import com.bradato.app.config.global.Topology;
import com.bradato.app.config.global.WorkflowLocation;
import com.bradato.app.config.modelutils.FeaturePersistence;
import com.bradato.app.config.spring.PsbApplicationContext;
import com.bradato.app.config.spring.SpringConfiguration;
import com.bradato.bus.PsbProperties;
import com.bradato.bus.transport.Transport;
import com.bradato.configuration.features.base.SystemFeature;
import com.bradato.platform.util.SchemaRepository;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.esb.MessageDomain;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.server.component.Stage;
import com.bradato.util.XMLSerializer;
import com.bradato.util.XMLUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * The configuration of a project: its workflows and component definitions, the services of the
 * admin workflow, schemas, connectors, transports, features, Spring beans, security settings and
 * topology (where everything runs).
 */
public class Configuration implements SchemaRepository, Cloneable {
    /** The name of the workflow holding the services. */
    public static final String ADMIN_WORKFLOW = "admin";
    /** The name of the schema used where none is named. */
    public static final String DEFAULT_SCHEMA_NAME = "default";
    /** The distribution scheme of workflows placed without one. */
    public static final String DEFAULT_DISTRIBUTION_SCHEME = "defaultDistributionScheme";
    /** The module every configuration loads. */
    public static final String CORE_MODULE = "core-app";
    /** The default size of message queues. */
    public static final int DEFAULT_MESSAGE_QUEUE_SIZE = 1000;
    /** The default number of connectors that may run at the same time. */
    public static final int DEFAULT_MAX_CONCURRENT_RUNNING_CONNECTORS = 10;

    private String applicationName;
    private int defaultMessageQueueSize = DEFAULT_MESSAGE_QUEUE_SIZE;
    private int defaultNumIngestInstances = 0;
    private int defaultNumQueryInstances = 0;
    private int maxConcurrentRunningConnectors = DEFAULT_MAX_CONCURRENT_RUNNING_CONNECTORS;
    /**
     * Kept as text so that a property reference can be resolved when the value is read; see
     * isFaultTolerant.
     */
    private String faultTolerant = "false";
    private String sinkUri;
    private Class<? extends MessagingExceptionStrategy> exceptionStrategy;
    private boolean remoteJmxEnabled = true;
    private boolean jmxSslEnabled = false;
    private String mx4jAuthenticationUsername;
    private String mx4jAuthenticationPassword;
    private String jmxAuthenticationProviderBeanName;

    private LinkedHashMap<String, Workflow> workflows = new LinkedHashMap<String, Workflow>();
    private ComponentPalette palette = new ComponentPalette();
    private LinkedHashMap<String, Schema> schemas = new LinkedHashMap<String, Schema>();
    private LinkedHashMap<String, ConnectorDefinition> connectors = new LinkedHashMap<String, ConnectorDefinition>();
    private LinkedHashMap<Class<? extends Transport<?, ?>>, TransportDefinition> transportClasses =
        new LinkedHashMap<Class<? extends Transport<?, ?>>, TransportDefinition>();
    private List<SystemFeatureContainer<? extends SystemFeature>> features = new ArrayList<SystemFeatureContainer<? extends SystemFeature>>();
    private List<MessageDomain> messageDomains = new ArrayList<MessageDomain>();
    private List<String> loadedModules = new ArrayList<String>();
    private ModelSecurityInfo securityInfo = new ModelSecurityInfo();
    private SpringConfiguration springConfiguration = new SpringConfiguration();
    private Topology topology = new Topology();
    /**
     * Environment topologies are only stored and copied here. The placement methods below consult
     * only the current topology.
     */
    private Map<String, Topology> topologies = new LinkedHashMap<String, Topology>();
    private List<URI> originalConfigFiles = new ArrayList<URI>();
    /**
     * A LinkedHashSet, so the files iterate in the order they were loaded.
     */
    private HashSet<URI> loadedFiles = new LinkedHashSet<URI>();
    private Map<URI, String> loadedPropertyFiles = new LinkedHashMap<URI, String>();
    private PsbApplicationContext applicationContext;

    public Configuration(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String name) {
        this.applicationName = name;
    }

    // ---------------------------------------------------------------- settings

    public int getDefaultMessageQueueSize() {
        return defaultMessageQueueSize;
    }

    public void setDefaultMessageQueueSize(int value) {
        this.defaultMessageQueueSize = value;
    }

    /** @return the instance count of ingest components that set none; 0 if not configured */
    public int getDefaultNumIngestInstances() {
        return defaultNumIngestInstances;
    }

    public void setDefaultNumIngestInstances(int defaultNumInstances) {
        this.defaultNumIngestInstances = defaultNumInstances;
    }

    /** @return the instance count of query components that set none; 0 if not configured */
    public int getDefaultNumQueryInstances() {
        return defaultNumQueryInstances;
    }

    public void setDefaultNumQueryInstances(int defaultNumInstances) {
        this.defaultNumQueryInstances = defaultNumInstances;
    }

    public int getMaxConcurrentRunningConnectors() {
        return maxConcurrentRunningConnectors;
    }

    public void setMaxConcurrentRunningConnectors(int maxConcurrentConnectors) {
        this.maxConcurrentRunningConnectors = maxConcurrentConnectors;
    }

    /** @return the fault tolerance setting as written ("true", "false" or a property reference) */
    public String getFaultTolerant() {
        return faultTolerant;
    }

    public void setFaultTolerant(String faultTolerant) {
        // Null becomes "false", so isFaultTolerant never sees a null value.
        this.faultTolerant = faultTolerant == null ? "false" : faultTolerant;
    }

    public boolean isFaultTolerant() {
        // The value is resolved and trimmed before parsing. Only "true" in any case counts as
        // true, so " TRUE " is true while "yes" or "1" is false.
        return Boolean.parseBoolean(PsbProperties.processValue(faultTolerant).trim());
    }

    /** @return the address documents leave the ingest workflows by, or null */
    public String getSinkUri() {
        return sinkUri;
    }

    public void setSinkUri(String sinkUri) {
        this.sinkUri = sinkUri;
    }

    public Class<? extends MessagingExceptionStrategy> getExceptionStrategy() {
        return exceptionStrategy;
    }

    public void setExceptionStrategy(Class<? extends MessagingExceptionStrategy> exceptionStrategy) {
        this.exceptionStrategy = exceptionStrategy;
    }

    public boolean isRemoteJmxEnabled() {
        return remoteJmxEnabled;
    }

    public void setRemoteJmxEnabled(boolean remoteJmxEnabled) {
        this.remoteJmxEnabled = remoteJmxEnabled;
    }

    public String getMx4jAuthenticationUsername() {
        return mx4jAuthenticationUsername;
    }

    public void setMx4jAuthenticationUsername(String mx4jAuthenticationUsername) {
        this.mx4jAuthenticationUsername = mx4jAuthenticationUsername;
    }

    public String getMx4jAuthenticationPassword() {
        return mx4jAuthenticationPassword;
    }

    public void setMx4jAuthenticationPassword(String mx4jAuthenticationPassword) {
        this.mx4jAuthenticationPassword = mx4jAuthenticationPassword;
    }

    /** @return the authentication provider bean for remote JMX, or null for the default one */
    public String getJmxAuthenticationProviderBeanName() {
        return jmxAuthenticationProviderBeanName;
    }

    public void setJmxAuthenticationProviderBeanName(String name) {
        this.jmxAuthenticationProviderBeanName = name;
    }

    public boolean isJmxSslEnabled() {
        return jmxSslEnabled;
    }

    public void setJmxSslEnabled(boolean jmxSslEnabled) {
        this.jmxSslEnabled = jmxSslEnabled;
    }

    public ModelSecurityInfo getSecurityInfo() {
        return securityInfo;
    }

    public List<MessageDomain> getMessageDomains() {
        return messageDomains;
    }

    // ---------------------------------------------------------------- modules

    /** @return the modules the configuration activates; empty if it names none */
    public List<String> getLoadedModules() {
        return loadedModules;
    }

    public void addActivatedModule(String name) {
        // Activating a module twice keeps one entry, at its first position.
        if (!loadedModules.contains(name)) {
            loadedModules.add(name);
        }
    }

    /** @return true if the configuration names the modules it activates */
    public boolean hasModulesSpecified() {
        return !loadedModules.isEmpty();
    }

    /**
     * @return true if the module is active: the core module always is, and every module is when
     *         the configuration names none
     */
    public boolean isModuleLoaded(String key) {
        // With no modules named, every key counts as loaded. With only "search" named, "core-app"
        // and "search" are loaded and "crawler" is not.
        return !hasModulesSpecified() || CORE_MODULE.equals(key) || loadedModules.contains(key);
    }

    // ---------------------------------------------------------------- files

    /** @return the configuration files as they were named, in load order */
    public List<URI> getOriginalconfigFiles() {
        return originalConfigFiles;
    }

    /** @return the configuration files loaded, resolved */
    public HashSet<URI> getLoadedFiles() {
        return loadedFiles;
    }

    /** @return the property files loaded, with the location they were named by */
    public Map<URI, String> getLoadedPropertyFiles() {
        return loadedPropertyFiles;
    }

    // ---------------------------------------------------------------- workflows

    /** @return the workflows in the order they were added; a new list */
    public ArrayList<Workflow> getWorkflows() {
        // The list is new, but the workflows in it are the configuration's own objects.
        return new ArrayList<Workflow>(workflows.values());
    }

    public Workflow getWorkflow(String name) {
        return workflows.get(name);
    }

    /** @return the workflow holding the services, or null if none has been added */
    public Workflow getAdminWorkflow() {
        return getWorkflow(ADMIN_WORKFLOW);
    }

    /**
     * Adds a workflow.
     *
     * @throws BradatoException if a workflow of that name exists
     */
    public Workflow addWorkflow(Workflow workflow) throws BradatoException {
        // There is no override here: a duplicate name always throws, and the existing workflow is
        // kept.
        if (workflows.containsKey(workflow.getName())) {
            throw new BradatoException(ConfigurationError.DUPLICATE_NAME,
                "Workflow '%s' is already defined.  You must add override=\"true\" to replace the existing workflow.", workflow.getName());
        }
        workflows.put(workflow.getName(), workflow);
        return workflow;
    }

    /** Adds a new, empty ingest workflow. */
    public Workflow addWorkflow(String name) throws BradatoException {
        return addWorkflow(new Workflow(name));
    }

    /** Adds a new, empty workflow of the given use. */
    public Workflow addWorkflow(String name, Workflow.WorkflowUse workflowUse) throws BradatoException {
        Workflow wf = new Workflow(name);
        wf.setWorkflowUse(workflowUse);
        return addWorkflow(wf);
    }

    /** @return the removed workflow, or null */
    public Workflow removeWorkflow(String name) {
        return workflows.remove(name);
    }

    // ---------------------------------------------------------------- components and services

    public ComponentPalette getComponentPalette() {
        return palette;
    }

    /** @return the component definition of that name, or null */
    public Component getTemplate(String name) {
        return palette.getTemplate(name);
    }

    /**
     * @return the component definition of that name
     * @throws BradatoException if there is none
     */
    public Component getComponent(String name) throws BradatoException {
        Component c = palette.getTemplate(name);
        if (c == null) {
            throw new BradatoException(ConfigurationError.COMPONENT_DOES_NOT_EXIST, "Component %s does not exist", name);
        }
        return c;
    }

    /**
     * Adds a definition of a component of the given class.
     *
     * @throws BradatoException if a definition of that name exists
     */
    public Component addTemplate(String name, Class<? extends Stage> clazz) throws BradatoException {
        Component comp = new Component(name, clazz.getName());
        palette.put(name, comp, false);
        return comp;
    }

    /**
     * @return the definition of a service of the admin workflow, or null if there is no such
     *         service
     */
    public Component getService(String serviceName) {
        Workflow admin = getAdminWorkflow();
        // A service needs both an entry in the admin workflow and a definition in the palette.
        // Without the definition, this still returns null.
        if (admin == null || admin.get(serviceName) == null) {
            return null;
        }
        return palette.getTemplate(serviceName);
    }

    /**
     * Makes an existing component definition a service: adds it to the admin workflow, which is
     * created if needed.
     *
     * @throws BradatoException if the admin workflow already holds that service
     */
    public void addService(String name) throws BradatoException {
        Workflow admin = getAdminWorkflow();
        if (admin == null) {
            // The admin workflow is created when the first service is added.
            admin = addWorkflow(ADMIN_WORKFLOW);
        }
        if (admin.get(name) != null) {
            throw new BradatoException(ConfigurationError.COMPONENT_EXISTS,
                "Service '%s' is already defined.  You must add override=\"true\" to replace the existing service.", name);
        }
        admin.add(name, StageType.STAGE);
    }

    /** Adds a component definition of the given class and makes it a service. */
    public Component addService(String name, Class<? extends Stage> clazz) throws BradatoException {
        // The definition is added first, so a name already in the palette throws before the admin
        // workflow changes. If the admin workflow already holds the name, the definition just
        // added stays in the palette.
        Component comp = addTemplate(name, clazz);
        addService(name);
        return comp;
    }

    // ---------------------------------------------------------------- schemas

    @Override
    public Schema getSchema(String name) {
        return schemas.get(name);
    }

    /** @return the schema named "default", or null */
    @Override
    public Schema getDefaultSchema() {
        return schemas.get(DEFAULT_SCHEMA_NAME);
    }

    public Set<String> getSchemaNames() {
        // This is the live key set: removing a name from it removes the schema.
        return schemas.keySet();
    }

    /** Adds a schema, replacing one of the same name. @return the replaced schema, or null */
    public Schema addSchema(Schema schema) {
        return schemas.put(schema.getName(), schema);
    }

    public void removeSchema(String name) {
        schemas.remove(name);
    }

    /** @return the schema written as a configuration element, or null if there is no such schema */
    public Element getSchemaConfiguration(String name) {
        Schema schema = schemas.get(name);
        if (schema == null) {
            return null;
        }
        try {
            // The schema is serialized to XML text and parsed back to get a dom4j element. A parse
            // failure becomes an unchecked exception.
            return XMLUtils.createDocument(XMLSerializer.getInstance().serialize(schema)).getRootElement();
        } catch (DocumentException e) {
            throw new IllegalStateException("Schema " + name + " cannot be written as XML", e);
        }
    }

    // ---------------------------------------------------------------- connectors and transports

    public ConnectorDefinition getConnector(String name) {
        return connectors.get(name);
    }

    /** Adds a connector, replacing one of the same name. @return the replaced one, or null */
    public ConnectorDefinition addConnector(ConnectorDefinition def) {
        return connectors.put(def.getName(), def);
    }

    /** @return the removed connector, or null */
    public ConnectorDefinition removeConnector(String name) {
        return connectors.remove(name);
    }

    public List<String> getConnectorNames() {
        return new ArrayList<String>(connectors.keySet());
    }

    /** @return the transports, by transport class; the map itself */
    public Map<Class<? extends Transport<?, ?>>, TransportDefinition> getTransportClasses() {
        return transportClasses;
    }

    /** Adds a transport, replacing the definition of the same transport class. */
    public void addTransportClass(TransportDefinition tdef) {
        // There is one definition per transport class, and a second one for the same class
        // replaces the first.
        transportClasses.put(tdef.getTransportClass(), tdef);
    }

    // ---------------------------------------------------------------- features

    /** Adds a feature read or made in code; its module must be installed. */
    public void addFeature(SystemFeature feature) throws BradatoException {
        addFeature(FeaturePersistence.instance.createSystemFeatureContainer(feature));
    }

    /**
     * Adds a feature. A named feature replaces an earlier feature of the same name; an unnamed one
     * is given a name unique in this configuration ("Index", "Index-2", ...).
     */
    public void addFeature(SystemFeatureContainer<? extends SystemFeature> container) {
        SystemFeatureContainer<?> existing = getFeatureContainer(container.getName());
        if (existing != null) {
            // A named feature replaces the old one by removal and then addition, so it moves to
            // the end of the list.
            if (container.getSystemFeature().isSetName()) {
                features.remove(existing);
            } else {
                String base = container.getName();
                // Numbering starts at 2 and takes the first free suffix. With "Index" and
                // "Index-2" present, an unnamed "Index" becomes "Index-3".
                int n = 2;
                while (getFeatureContainer(base + "-" + n) != null) {
                    n++;
                }
                container.setName(base + "-" + n);
            }
        }
        features.add(container);
    }

    public Iterable<SystemFeatureContainer<? extends SystemFeature>> getFeatures() {
        return new ArrayList<SystemFeatureContainer<? extends SystemFeature>>(features);
    }

    /** @return the feature of that name, or null */
    public SystemFeatureContainer<?> getFeatureContainer(String name) {
        for (SystemFeatureContainer<?> c : features) {
            if (c.getName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    /** @return the features whose model is of the class, by name */
    @SuppressWarnings("unchecked")
    public <T extends SystemFeature> Map<String, SystemFeatureContainer<T>> getFeatureContainers(Class<T> clazz) {
        Map<String, SystemFeatureContainer<T>> res = new LinkedHashMap<String, SystemFeatureContainer<T>>();
        for (SystemFeatureContainer<?> c : features) {
            // isInstance also matches subclasses of the given model class.
            if (clazz.isInstance(c.getSystemFeature())) {
                // The cast is unchecked and rests only on the model having passed the isInstance
                // test above.
                res.put(c.getName(), (SystemFeatureContainer<T>) c);
            }
        }
        return res;
    }

    // ---------------------------------------------------------------- spring

    public SpringConfiguration getSpringConfiguration() {
        return springConfiguration;
    }

    /** Adds a bean made in code to the configuration's Spring context. */
    public void addBean(String name, Object bean) {
        // A bean of the same name is replaced.
        springConfiguration.getBeans().put(name, bean);
    }

    /** @return the beans made in code, by name */
    public Map<String, Object> getBeans() {
        return springConfiguration.getBeans();
    }

    /** @return the Spring bean files the configuration names */
    public List<URI> getSpringBeanFiles() {
        return springConfiguration.getChildSpringBeanFiles();
    }

    /** @return the Spring context of the configuration, or null before it is processed */
    public PsbApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(PsbApplicationContext ctx) {
        this.applicationContext = ctx;
    }

    // ---------------------------------------------------------------- topology

    public Topology getTopology() {
        return topology;
    }

    public void setTopology(Topology topology) {
        this.topology = topology;
    }

    /** @return the topology of an environment, or null if the configuration has none for it */
    public Topology getTopology(String environment) {
        return topologies.get(environment);
    }

    /** @return the topologies of the environments, by environment; the map itself */
    public Map<String, Topology> getTopologies() {
        return topologies;
    }

    /**
     * @return the location of the workflow, or if none is set, a location on the default node set
     *         of the workflow's use (a workflow that does not exist counts as an ingest workflow)
     */
    public WorkflowLocation getDefaultedWorkflowLocation(String workflowName) {
        Workflow wf = getWorkflow(workflowName);
        return getDefaultedWorkflowLocation(workflowName, wf == null ? Workflow.WorkflowUse.INGEST : wf.getWorkflowUse());
    }

    /**
     * @return the location of the workflow, or if none is set, a new location on the default
     *         ingest node set (for ingest) or the default query node set (for query and response),
     *         with the default distribution scheme; the new location is not added to the topology
     */
    public WorkflowLocation getDefaultedWorkflowLocation(String workflowName, Workflow.WorkflowUse use) {
        WorkflowLocation loc = topology.getWorkflowLocation(workflowName);
        if (loc != null) {
            return loc;
        }
        // Every use other than INGEST, null included, goes to the default query node set.
        NodeSet ns = use == Workflow.WorkflowUse.INGEST ? topology.getDefaultIngestWorkflowNodeSet() : topology.getDefaultQueryWorkflowNodeSet();
        loc = new WorkflowLocation(workflowName, DEFAULT_DISTRIBUTION_SCHEME, ns);
        // Marked as derived rather than configured. The location is not stored, so each call
        // returns a new object.
        loc.setSource(AbstractLocation.Source.Default);
        return loc;
    }

    /** @return the location of the service, or a new one on the default service node set */
    public ServiceLocation getDefaultedServiceLocation(String serviceName) {
        ServiceLocation loc = topology.getServiceLocation(serviceName);
        if (loc != null) {
            return loc;
        }
        loc = new ServiceLocation(serviceName, topology.getDefaultServiceNodeSet());
        loc.setSource(AbstractLocation.Source.Default);
        return loc;
    }

    /**
     * @return the location of the connector, or a new one on the node set its definition names,
     *         else on the default connector node set
     */
    public ConnectorLocation getDefaultedConnectorLocation(String connectorName) {
        return getDefaultedConnectorLocation(connectorName, getConnector(connectorName));
    }

    /**
     * @return the location of the connector, or a new one on the node set the given definition (the
     *         connector store's, or null) names, else on the default connector node set
     */
    public ConnectorLocation getDefaultedConnectorLocation(String connectorName, ConnectorDefinition def) {
        ConnectorLocation loc = topology.getConnectorLocation(connectorName);
        if (loc != null) {
            return loc;
        }
        NodeSet ns = null;
        if (def != null && def.getNodeset() != null) {
            // If the definition names no node set, or the topology returns none for that name, the
            // default connector node set is used.
            ns = topology.getNodeSet(def.getNodeset());
        }
        loc = new ConnectorLocation(connectorName, ns != null ? ns : topology.getDefaultConnectorNodeSet());
        loc.setSource(AbstractLocation.Source.Default);
        return loc;
    }

    private static boolean onNode(AbstractLocation loc, Node node) {
        // Returns false when the node is null or the location has no node set. Nodes are matched
        // by name.
        return node != null && loc.getNodeSet() != null && loc.getNodeSet().containsNode(node.getName());
    }

    public boolean isServiceOnNode(Node node, String serviceName) {
        return onNode(getDefaultedServiceLocation(serviceName), node);
    }

    /** The admin workflow is on every node; its services are placed one by one. */
    public boolean isWorkflowOnNode(Node node, String workflowName) {
        // The admin workflow counts as being on every node, whatever the topology says.
        if (ADMIN_WORKFLOW.equals(workflowName)) {
            return true;
        }
        return onNode(getDefaultedWorkflowLocation(workflowName), node);
    }

    /** @return whether the component of the workflow runs on the node */
    public boolean isComponentOnNode(Node node, String workflowName, String componentName) {
        if (ADMIN_WORKFLOW.equals(workflowName)) {
            // Components of the admin workflow are services, each placed on its own.
            return isServiceOnNode(node, componentName);
        }
        return isWorkflowOnNode(node, workflowName);
    }

    public boolean isConnectorOnNode(Node node, String connectorName) {
        return onNode(getDefaultedConnectorLocation(connectorName), node);
    }

    // ---------------------------------------------------------------- copy

    /**
     * Copies the configuration. Workflows, component definitions, topologies, security settings,
     * Spring elements and the lists and maps are copied; schemas, connector and transport
     * definitions, features and beans made in code are shared, and so is the Spring context.
     */
    @Override
    public Configuration clone() {
        Configuration res;
        try {
            // super.clone shares every field, so each mutable collection is reassigned below. A
            // new collection field must be reassigned here too, or the copy and the original will
            // share it.
            res = (Configuration) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        res.workflows = new LinkedHashMap<String, Workflow>();
        for (Workflow wf : workflows.values()) {
            // Keyed by the workflow's name, which addWorkflow keeps equal to the key.
            res.workflows.put(wf.getName(), wf.clone());
        }
        res.palette = palette.clone();
        res.schemas = new LinkedHashMap<String, Schema>(schemas);
        res.connectors = new LinkedHashMap<String, ConnectorDefinition>(connectors);
        res.transportClasses = new LinkedHashMap<Class<? extends Transport<?, ?>>, TransportDefinition>(transportClasses);
        res.features = new ArrayList<SystemFeatureContainer<? extends SystemFeature>>(features);
        res.messageDomains = new ArrayList<MessageDomain>(messageDomains);
        res.loadedModules = new ArrayList<String>(loadedModules);
        res.securityInfo = securityInfo.clone();
        res.springConfiguration = springConfiguration.clone();
        // setTopology accepts null, so the topology may be missing.
        res.topology = topology == null ? null : topology.clone();
        res.topologies = new LinkedHashMap<String, Topology>();
        for (Map.Entry<String, Topology> e : topologies.entrySet()) {
            // Environment topologies are cloned one by one, so the copy can change placement
            // without affecting the original.
            res.topologies.put(e.getKey(), e.getValue().clone());
        }
        res.originalConfigFiles = new ArrayList<URI>(originalConfigFiles);
        res.loadedFiles = new LinkedHashSet<URI>(loadedFiles);
        res.loadedPropertyFiles = new LinkedHashMap<URI, String>(loadedPropertyFiles);
        return res;
    }

    @Override
    public String toString() {
        return "Configuration[" + applicationName + "]";
    }
}
