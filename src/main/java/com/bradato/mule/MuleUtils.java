package com.bradato.mule;

import com.bradato.admin.api.model.TransportDefinition;
import com.bradato.admin.api.model.config.AbstractBeanCreator;
import com.bradato.admin.api.model.config.BeanCreatorFactory;
import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.DefaultBeanCreatorFactory;
import com.bradato.app.config.MessagingExceptionStrategy;
import com.bradato.app.config.NumInstancesAware;
import com.bradato.app.config.SingleInstance;
import com.bradato.app.config.ThreadSafe;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.spring.AieStartedBean;
import com.bradato.bus.PsbProperties;
import com.bradato.bus.transport.Transport;
import com.bradato.mule.avm.BradatoConnector;
import com.bradato.platform.PlatformComponent;
import com.bradato.platform.PlatformLevelProperty;
import com.bradato.platform.transformer.CallSubflow;
import com.bradato.platform.util.ReflectionUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.property.AbstractProperty;
import com.bradato.sdk.property.BooleanProperty;
import com.bradato.sdk.property.ContainerProperty;
import com.bradato.service.Platform;
import com.bradato.util.BradatoLogger;

import java.beans.ExceptionListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;

import org.mule.MuleManager;
import org.mule.config.PoolingProfile;
import org.mule.impl.MuleDescriptor;
import org.mule.impl.container.AbstractContainerContext;
import org.mule.impl.container.ContainerKeyPair;
import org.mule.impl.endpoint.MuleEndpoint;
import org.mule.impl.endpoint.MuleEndpointURI;
import org.mule.impl.model.seda.SedaModel;
import org.mule.management.agents.JmxAgent;
import org.mule.management.agents.RmiRegistryAgent;
import org.mule.routing.inbound.InboundMessageRouter;
import org.mule.umo.UMOComponent;
import org.mule.umo.UMODescriptor;
import org.mule.umo.UMOException;
import org.mule.umo.endpoint.UMOEndpoint;
import org.mule.umo.manager.ObjectNotFoundException;
import org.mule.umo.manager.UMOAgent;
import org.mule.umo.manager.UMOManager;
import org.mule.umo.provider.UMOConnector;
import org.springframework.context.ApplicationContext;

/**
 * Builds and drives the embedded bus of a node: one connector per transport of the configuration
 * and one stage ({@link AieSedaComponent}) per component of each workflow that runs on the node.
 * The stage of a component is named by its qualified name ("workflow.component") and listens on
 * the component's own queue ({@link MuleDynamicModifier#queueURI(String, String)}), on the
 * component's input endpoints and, for the first component of a workflow, on the workflow's queue
 * and input endpoints. Messages leave a component for the next one of the workflow, unless their
 * workflow queue says otherwise.
 */
public final class MuleUtils {

  private static final BradatoLogger log = BradatoLogger.getLogger(MuleUtils.class);

  /** The name of the bus model holding the stages. */
  public static final String MODEL_NAME = "bradato";
  /** The name of the JMX agent registered with the bus. */
  public static final String JMX_AGENT_NAME = "JMX Agent";
  /** The property naming the port of the RMI registry for remote JMX; by default base port + 9. */
  public static final String JMX_PORT_PROPERTY = "bradato.jmx.port";

  /** The name of the container the stages take their component instances from. */
  static final String CONTAINER_NAME = "bradato";

  /** The component instances each stage created, by stage name. */
  private static final Map<String, List<Object>> INSTANCES = new ConcurrentHashMap<String, List<Object>>();

  private MuleUtils() {
  }

  /**
   * Sets up the bus for the configuration on the node: its connectors, its model with a stage per
   * component and, when remote JMX is enabled, its JMX agents. The bus is started afterwards by
   * {@code MuleManager.getInstance().start()}.
   */
  public static void initializeMuleInstance(Configuration cfg, String nodeName) throws BradatoException {
    // Instances from any earlier setup are dropped, so triggerPostStartActions reaches only the
    // instances of this bus.
    INSTANCES.clear();
    // Set on the shared bus configuration before the manager is taken below.
    MuleManager.getConfiguration().setServerUrl("");
    MuleManager.getConfiguration().setEmbedded(true);
    MuleManager.getConfiguration().setSynchronous(false);
    UMOManager mgr = MuleManager.getInstance();
    try {
      // The container is set before any stage is registered, because each stage takes its
      // component instances from it by the StageInfo key.
      mgr.setContainerContext(new ContainerContext(cfg));
      // A copy of the transport map is iterated, so a change to the configuration's map while
      // transports are created cannot break the loop.
      for (TransportDefinition tdef : new ArrayList<TransportDefinition>(cfg.getTransportClasses().values())) {
        // Connectors come before the stages because endpoint() finds a stage's connector by
        // protocol and fails when there is none.
        mgr.registerConnector(new BradatoConnector<Object, Object>(createTransport(cfg, tdef)));
      }
      SedaModel model = new Model();
      model.setName(MODEL_NAME);
      if (cfg.getExceptionStrategy() != null) {
        // Each call makes a new listener, so the model and every stage get one of their own.
        model.setExceptionListener(newExceptionStrategy(cfg));
      }
      mgr.setModel(model);
      if (cfg.isRemoteJmxEnabled()) {
        registerJmxAgents(mgr);
      }
    } catch (UMOException e) {
      throw new BradatoException(PlatformError.MULE_EXCEPTION, e, "Could not set up the bus");
    }
    // An unknown node gives null here, and then every workflow and every component is registered.
    Node node = cfg.getTopology().getNode(nodeName);
    for (Workflow wf : cfg.getWorkflows()) {
      if (node == null || cfg.isWorkflowOnNode(node, wf.getName())) {
        registerWorkflow(cfg, node, wf);
      }
    }
  }

  /**
   * Makes remote JMX connections to the bus's JMX agent authenticate through the given
   * authenticator.
   */
  @SuppressWarnings("unchecked")
  public static void registerAuthenticatorForJmxAgent(JMXAuthenticator authenticator) {
    UMOAgent agent = MuleManager.getInstance().lookupAgent(JMX_AGENT_NAME);
    if (agent instanceof JmxAgent) {
      JmxAgent jmx = (JmxAgent) agent;
      Map<String, Object> props = new HashMap<String, Object>();
      if (jmx.getConnectorServerProperties() != null) {
        props.putAll(jmx.getConnectorServerProperties());
      }
      props.put(JMXConnectorServer.AUTHENTICATOR, authenticator);
      jmx.setConnectorServerProperties(props);
    } else {
      log.debug("No JMX agent registered, JMX authenticator not set");
    }
  }

  /**
   * Once the bus has started, tells every component that needs to know that all local instances
   * have started.
   */
  public static void triggerPostStartActions(Configuration cfg) throws BradatoException {
    // The map is copied, so stages made while the triggers run do not disturb the loop.
    for (Map.Entry<String, List<Object>> e : new HashMap<String, List<Object>>(INSTANCES).entrySet()) {
      triggerAllStarted(e.getValue());
    }
  }

  /**
   * @param workflowName the workflow, or null when the component name is qualified already
   * @return the stage of the component
   * @throws BradatoException if there is no such stage
   */
  public static AieSedaComponent getSedaComponent(String workflowName, String componentName) throws BradatoException {
    String name = workflowName == null ? componentName : Workflow.qualifiedName(workflowName, componentName);
    // isInstanciated is asked first, so a lookup with no bus or no model fails as
    // COMPONENT_DOES_NOT_EXIST, like a missing stage.
    UMOComponent c = MuleManager.isInstanciated() && MuleManager.getInstance().getModel() != null
        ? MuleManager.getInstance().getModel().getComponent(name) : null;
    if (!(c instanceof AieSedaComponent)) {
      throw new BradatoException(ConfigurationError.COMPONENT_DOES_NOT_EXIST, "No stage %s on this node", name);
    }
    return (AieSedaComponent) c;
  }

  // -------------------------------------------------------------------------------------------
  // stages

  /**
   * Registers the stages of a workflow with the bus model; if the bus runs, they start at once.
   *
   * @param node the node, or null to register every component
   */
  static void registerWorkflow(Configuration cfg, Node node, Workflow wf) throws BradatoException {
    List<ConfigurationReference> refs = wf.getReferences();
    // The index counts skipped references too, so positions match the workflow: the next-stage
    // queue and the first-stage inputs depend on it.
    for (int i = 0; i < refs.size(); i++) {
      ConfigurationReference ref = refs.get(i);
      if (node != null && !cfg.isComponentOnNode(node, wf.getName(), ref.getName())) {
        continue;
      }
      registerStage(cfg, wf, i);
    }
  }

  /**
   * Registers the stage of the reference at the given position of a workflow.
   */
  static AieSedaComponent registerStage(Configuration cfg, Workflow wf, int index) throws BradatoException {
    ConfigurationReference ref = wf.getReferences().get(index);
    boolean admin = Configuration.ADMIN_WORKFLOW.equals(wf.getName());
    String stageName = wf.getQualifiedName(ref);
    // A subflow reference has no template; its stage runs a CallSubflow instead.
    Component cc = ref.getType() == StageType.SUBFLOW ? null : cfg.getTemplate(ref.getName());
    if (ref.getType() != StageType.SUBFLOW && cc == null) {
      throw new BradatoException(ConfigurationError.COMPONENT_DOES_NOT_EXIST, "Workflow %s uses component %s, which is not defined",
          wf.getName(), ref.getName());
    }
    Class<?> implClass = cc == null ? CallSubflow.class : ReflectionUtils.forName(cc.getImplementingClassName(), Object.class);
    int instances = numInstances(cfg, wf, cc, implClass);
    // The admin workflow, ThreadSafe classes and one-instance stages share one instance; otherwise
    // bean creation is asked for a new one each time (!singleton).
    boolean singleton = admin || implClass.isAnnotationPresent(ThreadSafe.class) || instances == 1;

    StageInfo info = new StageInfo();
    info.componentName = ref.getName();
    info.qualifiedName = stageName;
    info.numInstances = instances;
    info.defaultEndpoint = admin ? null : defaultEndpoint(wf, index, cc);
    // The workflow named by the sink uri gets no sink, so it does not send to itself; admin stages
    // never get one.
    info.sinkEndpoint = admin || wf.getName().equals(cfg.getSinkUri()) ? null : cfg.getSinkUri();
    info.beanName = cc == null ? null : defineBeans(cfg, wf, cc, ref, implClass, singleton);
    info.subflow = cc == null ? ref.getName() : null;

    AieSedaComponent.Descriptor d = new AieSedaComponent.Descriptor(stageName);
    d.setImplementation(new ContainerKeyPair(CONTAINER_NAME, info));
    d.setSingleton(singleton);
    // The global profile is copied, so this stage's limits do not change it for other stages.
    PoolingProfile pooling = new PoolingProfile(MuleManager.getConfiguration().getPoolingProfile());
    pooling.setMaxActive(instances);
    pooling.setMaxIdle(instances);
    // All instances are made when the stage is initialised, so INSTANCES holds every one of them
    // by the time post-start actions run.
    pooling.setInitialisationPolicy(PoolingProfile.POOL_INITIALISE_ALL_COMPONENTS);
    d.setPoolingProfile(pooling);
    d.setProperties(new HashMap<String, String>());
    if (cfg.getExceptionStrategy() != null) {
      d.setExceptionListener(newExceptionStrategy(cfg));
    }
    try {
      List<String> uris = inputUris(cfg, wf, index, cc);
      info.inputEndpoints = uris;
      // The list always holds the stage's own queue first, so get(0) exists; that queue is the
      // main inbound endpoint and the rest go through a router.
      d.setInboundEndpoint(endpoint(uris.get(0)));
      if (uris.size() > 1) {
        InboundMessageRouter router = new InboundMessageRouter();
        for (String uri : uris.subList(1, uris.size())) {
          router.addEndpoint(endpoint(uri));
        }
        d.setInboundRouter(router);
      }
      UMOComponent c = MuleManager.getInstance().getModel().registerComponent(d);
      return (AieSedaComponent) c;
    } catch (UMOException e) {
      throw new BradatoException(PlatformError.MULE_EXCEPTION, e, "Could not set up stage %s", stageName);
    }
  }

  /**
   * @return the endpoints the stage listens on: its own queue first
   */
  static List<String> inputUris(Configuration cfg, Workflow wf, int index, Component cc) {
    ConfigurationReference ref = wf.getReferences().get(index);
    List<String> uris = new ArrayList<String>();
    // The own queue is added directly, not through addUri, so it is never dropped for lack of a
    // transport.
    uris.add(MuleDynamicModifier.queueURI(wf.getName(), wf.getQualifiedName(ref)));
    if (Configuration.ADMIN_WORKFLOW.equals(wf.getName())) {
      // Admin stages also listen on a queue named by the bare component name.
      addUri(uris, MuleDynamicModifier.queueURI(wf.getName(), ref.getName()));
    }
    // Only the first stage of a non-admin workflow takes the workflow's queue and inputs, since
    // messages enter a workflow there.
    if (index == 0 && !Configuration.ADMIN_WORKFLOW.equals(wf.getName())) {
      addUri(uris, MuleDynamicModifier.queueURI(wf.getName(), wf.getName()));
      for (String uri : wf.getInputUris()) {
        addUri(uris, uri);
      }
    }
    if (cc != null) {
      for (String uri : cc.getInputUris()) {
        addUri(uris, uri);
      }
    }
    return uris;
  }

  private static void addUri(List<String> uris, String uri) {
    if (uri == null) {
      return;
    }
    // A bare name is a queue, so "orders" becomes the queue uri of "orders"; the text before "://"
    // picks the transport.
    String full = uri.contains("://") ? uri : MuleDynamicModifier.queueURI(null, uri);
    // An input whose protocol has no transport is skipped rather than failing the stage.
    if (BradatoConnector.getTransport(full.substring(0, full.indexOf("://"))) == null) {
      log.debug("No transport for input %s, skipped", full);
      return;
    }
    // Duplicates are dropped; the first occurrence keeps its place.
    if (!uris.contains(full)) {
      uris.add(full);
    }
  }

  /**
   * @return where messages leaving the stage at the index go: the component's output when it has
   *         one, else the queue of the next stage of the workflow, else null
   */
  static String defaultEndpoint(Workflow wf, int index, Component cc) {
    // An output set on the component wins over the workflow order.
    if (cc != null && cc.getOutputUri() != null) {
      return cc.getOutputUri();
    }
    List<ConfigurationReference> refs = wf.getReferences();
    if (index + 1 < refs.size()) {
      return MuleDynamicModifier.queueURI(wf.getName(), wf.getQualifiedName(refs.get(index + 1)));
    }
    // The last stage has no default: the message leaves the workflow unless the component names a
    // destination.
    return null;
  }

  /**
   * @return how many instances of the component run at once on this node
   */
  static int numInstances(Configuration cfg, Workflow wf, Component cc, Class<?> implClass) {
    // The admin workflow and SingleInstance classes always get exactly one instance.
    if (Configuration.ADMIN_WORKFLOW.equals(wf.getName()) || implClass.isAnnotationPresent(SingleInstance.class)) {
      return 1;
    }
    // A workflow default of 0 or less falls back to the configuration's default for its use, e.g.
    // an INGEST workflow with 0 takes the ingest default of, say, 4.
    int dflt = wf.getDefaultNumInstances();
    if (dflt <= 0) {
      if (wf.getWorkflowUse() == Workflow.WorkflowUse.INGEST) {
        dflt = cfg.getDefaultNumIngestInstances();
      } else if (wf.getWorkflowUse() == Workflow.WorkflowUse.QUERY || wf.getWorkflowUse() == Workflow.WorkflowUse.RESPONSE) {
        dflt = cfg.getDefaultNumQueryInstances();
      }
    }
    int n = Math.max(1, dflt);
    if (cc != null) {
      if (cc.getNumInstances() != null) {
        // The component's setting is worked out with n as the value it starts from.
        n = PsbProperties.processValue(cc.getNumInstances(), n);
      }
      // The result is then clamped to the component's maximum: with n = 8 and a maximum of 6 the
      // stage gets 6.
      n = Math.min(Math.max(1, n), cc.getMaxInstances());
    }
    // Keeps at least 1 even when the maximum is below 1.
    return Math.max(1, n);
  }

  /**
   * Defines the Spring beans of a component use. A component whose class is hosted by a wrapper
   * gets two beans: the wrapped stage, with the component's properties, and the wrapper, with the
   * properties whose setters the wrapper marks {@link PlatformLevelProperty} and a reference to
   * the stage.
   *
   * @return the name of the bean the stage runs
   */
  private static String defineBeans(Configuration cfg, Workflow wf, Component cc, ConfigurationReference ref,
      Class<?> implClass, boolean singleton) throws BradatoException {
    BeanCreatorFactory factory = beanCreatorFactory(cfg);
    if (cc.getHostingClassName() == null) {
      AbstractBeanCreator creator = factory.createBeanCreator(cfg, implClass);
      return creator.createAndRegister(wf, cc, ref, !singleton);
    }
    Class<?> hostClass = ReflectionUtils.forName(cc.getHostingClassName(), Object.class);
    String name = wf.getQualifiedName(ref);
    // The wrapped stage bean for "wf.comp" is "wf.comp.stage"; forgetBeans removes both names.
    String stageName = name + ".stage";
    List<AbstractProperty<?>> stageProps = new ArrayList<AbstractProperty<?>>();
    List<AbstractProperty<?>> hostProps = new ArrayList<AbstractProperty<?>>();
    if (cc.getProperties() != null) {
      for (AbstractProperty<?> prop : cc.getProperties().values()) {
        if (isPlatformLevelProperty(hostClass, prop.getName())) {
          hostProps.add(prop);
        } else {
          stageProps.add(prop);
        }
      }
    }
    AbstractBeanCreator stageCreator = factory.createBeanCreator(cfg, implClass);
    // An existing definition under the name is reused as it is, so a changed component is only
    // picked up after forgetBeans.
    if (!stageCreator.registered(stageName)) {
      stageCreator.applyProperties(stageProps, cc.getName());
      stageCreator.register(stageName);
    }
    AbstractBeanCreator hostCreator = factory.createBeanCreator(cfg, hostClass);
    if (!hostCreator.registered(name)) {
      // The wrapper refers to the stage bean by name, and a disabled component disables the
      // wrapper, not the stage.
      hostProps.add(new ContainerProperty("stage", stageName));
      if (!cc.isEnabled()) {
        hostProps.add(new BooleanProperty("enabled", false));
      }
      hostCreator.applyProperties(hostProps, cc.getName());
      hostCreator.register(name);
    }
    return name;
  }

  /**
   * @return true if the class has a setter for the property marked {@link PlatformLevelProperty}
   */
  static boolean isPlatformLevelProperty(Class<?> clazz, String property) {
    if (property == null || property.isEmpty()) {
      return false;
    }
    // "maxSize" gives "setMaxSize"; getMethods only looks at public methods, inherited ones
    // included.
    String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
    for (Method m : clazz.getMethods()) {
      // Only one-argument setters carrying the annotation count.
      if (m.getName().equals(setter) && m.getParameterTypes().length == 1 && m.isAnnotationPresent(PlatformLevelProperty.class)) {
        return true;
      }
    }
    return false;
  }

  private static BeanCreatorFactory beanCreatorFactory(Configuration cfg) {
    ApplicationContext ctx = cfg.getApplicationContext();
    if (ctx != null) {
      Map<String, BeanCreatorFactory> factories = ctx.getBeansOfType(BeanCreatorFactory.class);
      if (!factories.isEmpty()) {
        // If the context holds several factories, the first one returned is used.
        return factories.values().iterator().next();
      }
    }
    // Without a context or a factory bean, a default factory is used.
    return new DefaultBeanCreatorFactory();
  }

  private static ExceptionListener newExceptionStrategy(Configuration cfg) throws BradatoException {
    Class<? extends MessagingExceptionStrategy> clazz = cfg.getExceptionStrategy();
    return ReflectionUtils.newInstance(clazz);
  }

  /**
   * Makes an inbound endpoint for a uri, served by the connector of the uri's protocol.
   */
  static UMOEndpoint endpoint(String uri) throws UMOException {
    // The uri must contain "://"; the first connector whose protocol matches the text before it
    // serves the endpoint.
    String protocol = uri.substring(0, uri.indexOf("://"));
    UMOConnector connector = null;
    for (Object o : MuleManager.getInstance().getConnectors().values()) {
      UMOConnector c = (UMOConnector) o;
      if (protocol.equals(c.getProtocol())) {
        connector = c;
        break;
      }
    }
    if (connector == null) {
      throw new org.mule.umo.endpoint.MalformedEndpointException("No connector for " + uri);
    }
    MuleEndpointURI endpointUri = new MuleEndpointURI(uri, null, connector.getName(), null, null, 0, new Properties(),
        java.net.URI.create(uri));
    return new MuleEndpoint(uri, endpointUri, connector, null, UMOEndpoint.ENDPOINT_TYPE_RECEIVER, 0, null, null);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static Transport<Object, Object> createTransport(Configuration cfg, TransportDefinition tdef) throws BradatoException {
    // The bean is named by the transport class, so all definitions of one class share one
    // transport bean, defined only once.
    String beanName = "bradato.transport." + tdef.getTransportClass().getName();
    AbstractBeanCreator creator = beanCreatorFactory(cfg).createBeanCreator(cfg, tdef.getTransportClass());
    if (!creator.registered(beanName)) {
      creator.applyProperties((Collection) tdef.getProperties(), beanName);
      creator.register(beanName);
    }
    return (Transport<Object, Object>) cfg.getApplicationContext().getBean(beanName);
  }

  /** @return the port of the RMI registry for remote JMX: the JMX port property, by default base port + 9 */
  public static int getJmxPort() {
    // With a base port of 7000 and no property set, the registry port is 7009.
    return PsbProperties.getProperty(JMX_PORT_PROPERTY, Platform.instance.baseport() + 9);
  }

  /** @return the address of the JMX connector server of the node on the host whose registry is on the port */
  public static String getJmxServiceUrl(String host, int port) {
    return "service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/server";
  }

  private static void registerJmxAgents(UMOManager mgr) throws UMOException {
    int port = getJmxPort();
    // The registry runs on the port that the connector server url below names.
    RmiRegistryAgent rmi = new RmiRegistryAgent();
    rmi.setName("RMI Agent");
    rmi.setServerUri("rmi://localhost:" + port);
    mgr.registerAgent(rmi);
    JmxAgent jmx = new JmxAgent();
    jmx.setName(JMX_AGENT_NAME);
    // Lets the agent find an MBean server or create one.
    jmx.setLocateServer(true);
    jmx.setCreateServer(true);
    jmx.setConnectorServerUrl(getJmxServiceUrl("localhost", port));
    mgr.registerAgent(jmx);
  }

  // -------------------------------------------------------------------------------------------
  // component instances

  /**
   * @return the component instances the stage made so far
   */
  static List<Object> getInstances(String stageName) {
    List<Object> list = INSTANCES.get(stageName);
    // The empty list is shared and cannot be added to; the lists stored in the map can.
    return list == null ? Collections.emptyList() : list;
  }

  static void forgetInstances(String stageName) {
    INSTANCES.remove(stageName);
  }

  /**
   * Removes the bean definitions of a stage (a hosted stage's too), so that a stage made again
   * under the name is defined from its component as it is then.
   */
  static void forgetBeans(Configuration cfg, String stageName) {
    // No bean class is given, since this creator only removes definitions.
    AbstractBeanCreator creator = beanCreatorFactory(cfg).createBeanCreator(cfg, null);
    creator.unregister(stageName);
    creator.unregister(stageName + ".stage");
  }

  static void triggerAllStarted(List<Object> instances) throws BradatoException {
    for (Object o : instances) {
      // Only instances that implement the callback are told; others are passed over.
      if (o instanceof PlatformComponent.AllStarted) {
        ((PlatformComponent.AllStarted) o).allLocalInstancesStarted();
      }
    }
  }

  static void triggerAieStarted(List<Object> instances) throws BradatoException {
    for (Object o : instances) {
      if (o instanceof AieStartedBean) {
        ((AieStartedBean) o).afterAieStarted();
      }
    }
  }

  /**
   * What a stage needs to make its component instances.
   */
  static final class StageInfo {
    String componentName;
    String qualifiedName;
    String defaultEndpoint;
    String sinkEndpoint;
    List<String> inputEndpoints;
    String beanName;
    String subflow;
    int numInstances;

    @Override
    public String toString() {
      return qualifiedName;
    }
  }

  /**
   * Makes the component instances of the stages: from their Spring beans, or a {@link CallSubflow}
   * for a subflow reference, named and placed in their workflow.
   */
  static final class ContainerContext extends AbstractContainerContext {
    private final Configuration cfg;

    ContainerContext(Configuration cfg) {
      super(CONTAINER_NAME);
      this.cfg = cfg;
    }

    @Override
    public Object getComponent(Object key) throws ObjectNotFoundException {
      // The key may come wrapped in a ContainerKeyPair or as a bare StageInfo.
      Object k = key instanceof ContainerKeyPair ? ((ContainerKeyPair) key).getKey() : key;
      if (!(k instanceof StageInfo)) {
        throw new ObjectNotFoundException(String.valueOf(k));
      }
      StageInfo info = (StageInfo) k;
      Object o;
      if (info.subflow != null) {
        // Each call makes a new CallSubflow, so every pooled instance of a subflow stage is its
        // own.
        CallSubflow cs = new CallSubflow();
        cs.setSubflow(info.subflow);
        o = cs;
      } else {
        try {
          o = cfg.getApplicationContext().getBean(info.beanName);
        } catch (RuntimeException e) {
          // Failures of the Spring lookup are reported to the bus as a missing object.
          throw new ObjectNotFoundException(info.beanName, e);
        }
      }
      // The names and endpoints are set on every call, so an instance shared by a singleton stage
      // gets the same values again.
      if (o instanceof PlatformComponent) {
        PlatformComponent pc = (PlatformComponent) o;
        pc.setComponentName(info.componentName);
        pc.setQualifiedComponentName(info.qualifiedName);
        pc.setDefaultEndpoint(info.defaultEndpoint);
        pc.setSinkEndpoint(info.sinkEndpoint);
        pc.setInputEndpoints(info.inputEndpoints);
      }
      if (o instanceof NumInstancesAware) {
        ((NumInstancesAware) o).setNumInstances(info.numInstances);
      }
      List<Object> list = INSTANCES.get(info.qualifiedName);
      if (list == null) {
        // Copy-on-write lets the triggers iterate while new instances are added.
        list = new CopyOnWriteArrayList<Object>();
        INSTANCES.put(info.qualifiedName, list);
      }
      // A shared instance returned again is recorded only once.
      if (!list.contains(o)) {
        list.add(o);
      }
      return o;
    }

    /**
     * The components are defined by the configuration's Spring context, so a configuration
     * document adds nothing here and is ignored.
     */
    @Override
    public void configure(java.io.Reader configuration) {
      log.debug("Container %s takes no configuration document", getName());
    }
  }

  /**
   * The bus model, whose stages are {@link AieSedaComponent}s. It starts them in the order they
   * were registered, the order of their workflows; the bus keeps them by name.
   */
  static final class Model extends SedaModel {
    /**
     * The bus keeps stages by name, so registration order is kept here.
     */
    private final List<String> order = new CopyOnWriteArrayList<String>();

    @Override
    protected UMOComponent createComponent(UMODescriptor descriptor) {
      return new AieSedaComponent((MuleDescriptor) descriptor, this);
    }

    @Override
    public UMOComponent registerComponent(UMODescriptor descriptor) throws UMOException {
      UMOComponent c = super.registerComponent(descriptor);
      order.add(descriptor.getName());
      return c;
    }

    @Override
    public void unregisterComponent(UMODescriptor descriptor) throws UMOException {
      super.unregisterComponent(descriptor);
      // A removed stage is no longer started by start().
      order.remove(descriptor.getName());
    }

    /** Starts the stages in their order, then the model, which passes over started stages. */
    @Override
    public void start() throws UMOException {
      // The model is initialised first, so every stage exists before one of them starts.
      initialise();
      for (String name : order) {
        getComponent(name).start();
      }
      super.start();
    }
  }
}
