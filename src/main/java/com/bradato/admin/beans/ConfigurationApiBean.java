/*
 * Serves the administrative configuration API: read queries are answered from either the edited
 * source configuration or the running runtime configuration, and edits to components, workflows
 * and workflow locations are applied to the live system. Each edit clones the source configuration
 * under the project lock, changes the clone, and passes it to applyConfiguration. That method
 * diffs the clone against the runtime configuration, turns the differences into commands and
 * submits them through the dynamic modifier. The bean is also the command queue's handler: execute
 * and rollback deserialize XML commands and apply them to a working copy of the runtime
 * configuration. Connector definitions live in a separate definition store instead.
 */
package com.bradato.admin.beans;

import com.bradato.admin.api.ConfigurationApi;
import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.admin.api.model.config.ConfigurationManager;
import com.bradato.admin.api.model.config.StageType;
import com.bradato.agent.model.ConfigurationChangeSet;
import com.bradato.app.Bradato;
import com.bradato.app.config.Component;
import com.bradato.app.config.ComponentDescription;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationProcessor;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.CoordinatedCommandQueue;
import com.bradato.app.config.License;
import com.bradato.app.config.ReadOnlyLicense;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.global.ConfigurationFactory;
import com.bradato.app.config.global.ConnectorLocation;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.global.NodeSet;
import com.bradato.app.config.global.Topology;
import com.bradato.app.config.global.WorkflowDistributionScheme;
import com.bradato.app.config.global.WorkflowLocation;
import com.bradato.app.config.modelutils.ConfigurationComparisonUtils;
import com.bradato.app.config.modules.ModuleInfo;
import com.bradato.app.config.modules.Modules;
import com.bradato.app.config.spring.ConfigurationManagerAware;
import com.bradato.app.config.spring.RuntimeConfigurationAware;
import com.bradato.app.config.spring.SourceConfigurationAware;
import com.bradato.client.exposedapi.ExposedApiContainer;
import com.bradato.platform.PlatformComponent;
import com.bradato.platform.dynamic.AddComponentCommand;
import com.bradato.platform.dynamic.AddWorkflowCommand;
import com.bradato.platform.dynamic.AddWorkflowLocationCommand;
import com.bradato.platform.dynamic.AieDynamicModifier;
import com.bradato.platform.dynamic.CheckWorkflowRemoveAllowedCommand;
import com.bradato.platform.dynamic.CommandQueueBasedDynamicModifier;
import com.bradato.platform.dynamic.ConfigurationCommand;
import com.bradato.platform.dynamic.NotifyPerfmonNotificationListeners;
import com.bradato.platform.dynamic.NotifyRuntimeConfigurationAwareCommand;
import com.bradato.platform.dynamic.PersistDynamicXmlCommand;
import com.bradato.platform.dynamic.RemoveComponentCommand;
import com.bradato.platform.dynamic.RemoveWorkflowCommand;
import com.bradato.platform.dynamic.RemoveWorkflowLocationCommand;
import com.bradato.platform.dynamic.ReplaceComponentCommand;
import com.bradato.platform.dynamic.ReplaceComponentInWorkflowCommand;
import com.bradato.platform.dynamic.RollbackCompleteCommand;
import com.bradato.platform.dynamic.TriggerAieStartedCommand;
import com.bradato.platform.dynamic.TriggerAllStartedCommand;
import com.bradato.platform.dynamic.UpdateSourceConfigurationCommand;
import com.bradato.platform.esb.exposedapi.ExposedApiManager;
import com.bradato.platform.store.connectordefinition.ConnectorDefinitionStore;
import com.bradato.platform.util.ReflectionUtils;
import com.bradato.platform.util.SimpleBreakableLockListener;
import com.bradato.platform.util.SystemEventPublisher;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.client.ConnectorHistoryApi;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.ConnectorError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.ConnectorExecutionRecord;
import com.bradato.sdk.esb.ConnectorExecutionStatus;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.server.annotation.ConfigurationOptionInfo;
import com.bradato.sdk.server.component.PlatformService;
import com.bradato.sdk.server.component.Stage;
import com.bradato.sdk.util.BaseTypesList;
import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;
import com.bradato.util.StringUtils;
import com.bradato.util.XMLSerializer;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Spring supplies the current source configuration, runtime configuration and configuration
 * manager through the three aware callbacks. It then calls afterPropertiesSet, which wires this
 * bean into the command queue.
 */
public class ConfigurationApiBean implements 
ConfigurationApi, 
RuntimeConfigurationAware, 
SourceConfigurationAware,
InitializingBean, 
ConfigurationManagerAware, 
CoordinatedCommandQueue.CommandHandler {
  
  private final BradatoLogger log = BradatoLogger.getLogger(ConfigurationApiBean.class);
  
  /**
   * Configuration that edits start from; every edit clones it and never changes it in place. The
   * fields are volatile so a reference replaced by one thread is seen by the others.
   */
  private volatile Configuration sourceCfg;
  /**
   * Configuration of the running system, read by most queries and used as the "before" side when
   * applyConfiguration computes changes.
   */
  private volatile Configuration runtimeCfg;
  /**
   * Working copy that queued commands mutate. execute and rollback create it on demand from
   * runtimeCfg, and execute sets it back to null after the runtime-configuration-aware
   * notification command, so the next command starts from a fresh clone.
   */
  private volatile Configuration newRuntimeCfg;
  private SystemEventPublisher systemEventPublisher;
  private ExposedApiManager exposedApiManager;
  private ConfigurationManager configurationManager;
  /**
   * Stays null until setAieModifier injects one; otherwise afterPropertiesSet builds a
   * queue-backed modifier. applyConfiguration needs one in place before it is called.
   */
  private AieDynamicModifier modifier = null;
  /**
   * When false, applyConfiguration refuses every change, so all edit methods fail while read
   * queries still work.
   */
  private volatile boolean allowDynamicConfiguration = true; // Property set
  /**
   * Passed to lockConfiguration as the wait in seconds before an edit gives up on acquiring the
   * project lock.
   */
  private volatile long projectLockTimeoutInSeconds = 30; // Property set
  /**
   * Registered with the configuration manager in afterPropertiesSet. applyConfiguration checks
   * isBroken just before endModification and aborts the change if the project lock was lost
   * meanwhile.
   */
  private final SimpleBreakableLockListener configurationLockListener = new SimpleBreakableLockListener();
  
  public int getLocalBaseport() {
    return Platform.instance.baseport();
  }
  
  public String getLocalNodeName() {
    return Platform.instance.getNodeName();
  }
  
  /**
   * Maps each exposed API's name to its interface class name. A later container with the same name
   * overwrites the earlier entry.
   */
  public BaseTypesMap<String, String> getLocalExposedApis() {
    BaseTypesMap<String, String> names = new BaseTypesMap<String, String>();
    for (ExposedApiContainer eac : exposedApiManager) {
      names.put(eac.getName(), eac.getApiClass().getName());
    }
    return names;
  }
  
  /**
   * Copies each field of the read-only license into a new mutable License, so the caller gets a
   * separate object rather than the platform's instance.
   */
  public License getLicense() {
    ReadOnlyLicense tmp = Bradato.getInstance().getLicense();
    License ret = new License();
    ret.setCompany(tmp.getCompany());
    ret.setExpirationTime(tmp.getExpirationTime());
    ret.setFeatures(tmp.getFeatures());
    ret.setMajorVersion(tmp.getMajorVersion());
    ret.setMinorVersion(tmp.getMinorVersion());
    ret.setProject(tmp.getProject());
    ret.setUri(tmp.getUri());
    return ret;
  }
  
  public String getApplicationName() {
    return runtimeCfg.getApplicationName();
  }
  
  public long getDefaultMessageQueueSize() {
    return runtimeCfg.getDefaultMessageQueueSize();
  }
  
  public int getDefaultNumIngestInstances() {
    return runtimeCfg.getDefaultNumIngestInstances();
  }
  
  public int getDefaultNumQueryInstances() {
    return runtimeCfg.getDefaultNumQueryInstances();
  }
  
  public boolean isFaultTolerant() {
    return runtimeCfg.isFaultTolerant();
  }
  
  /**
   * Converts each URI to its string form because the API returns plain strings.
   */
  @Override
  public List<String> getOriginalConfigFiles() {
    BaseTypesList<String> res = new BaseTypesList<String>();
    for (URI uri: this.runtimeCfg.getOriginalconfigFiles()) {
      res.add(uri.toString());
    }
    return res;
  }
  
  @Override
  public Schema getSchema(String schemaName) {
    return runtimeCfg.getSchema(schemaName);
  }
  
  @Override
  public List<String> getSchemas() {
    return new BaseTypesList(runtimeCfg.getSchemaNames());
  }
  
  @Override
  public List<String> getOriginalSpringConfigFiles() {
    BaseTypesList<String> res = new BaseTypesList<String>();
    for (URI uri: this.runtimeCfg.getSpringBeanFiles()) {
      res.add(uri.toString());
    }
    return res;
  }
  
  public String[] getSpringBeanNames(String type) throws BradatoException {
    // Throws BradatoException when the type name cannot be resolved to a class.
    return this.runtimeCfg.getApplicationContext().getBeanNamesForType(ReflectionUtils.forName(type, Object.class));
    
  }
  
  public Configuration getRuntimeConfiguration() {
    return this.runtimeCfg;
  }
  
  /**
   * Replaces the reference every runtime query reads. It is distinct from newRuntimeCfg, which
   * only the command handler uses.
   */
  @Override
  public void updateRuntimeConfiguration(Configuration newCfg) {
    this.runtimeCfg = newCfg;    
  }
  
  public Configuration getSourceConfiguration() {
    return this.sourceCfg;
  }
  
  
  /**
   * Replaces the base that later edits clone from; edits already in progress keep the clone they
   * took.
   */
  @Override
  public void updateSourceConfiguration(Configuration cfg) {
    this.sourceCfg = cfg;
  }
  
  @Autowired
  public void setSystemEventPublisher(SystemEventPublisher systemEventPublisher) {
    this.systemEventPublisher = systemEventPublisher;
  }
  

  @Autowired
  public void setExposedApiManager(ExposedApiManager mgr) {
    this.exposedApiManager = mgr;
  }
  
  
  @Override
  public List<String> getComponentDefinitionUsage(String componentName) {
    return getComponentDefinitionUsage(this.runtimeCfg, componentName);
  }
  
  private List<String> getComponentDefinitionUsage(Configuration cfg, String componentName) {
    return ConfigurationFactory.getComponentDefinitionUsage(cfg, componentName);
  }
  
  /**
   * Lists names from the source palette, so definitions added but not yet applied to the runtime
   * would appear here. The result is sorted alphabetically.
   */
  @Override
  public List<String> getComponentDefinitionNames() {
    ArrayList<String> res = new ArrayList<String>();
    
    for (Component comp: sourceCfg.getComponentPalette()) {
      res.add(comp.getName());
    }
    Collections.sort(res);
    return res;
  }
  
  /**
   * Callback for applyConfigurationChangeInProjectLock: compute runs while the project lock is
   * held and builds the candidate configuration from a clone of sourceCfg.
   */
  private static interface NewConfigurationGenerator {
    
    /**
     * Returns the new configuration to apply.  If null is returned, no change is made to
     * the system.
     */
    Configuration compute()  throws BradatoException;
    /**
     * Text used for logging and passed to applyConfiguration, which logs it at start and end and
     * attaches it to the system event raised on failure.
     */
    String description();
  }
  
  /**
   * Applies a configuration change by locking the project, generating a new configuration from
   * the current one, applying the change to the running system, and then unlocking.
   */
  private boolean applyConfigurationChangeInProjectLock(NewConfigurationGenerator gen) throws BradatoException {
    // Tracks whether the lock was really taken. If lockConfiguration throws, such as on timeout,
    // the finally block must not unlock a lock this call never held.
    boolean locked = false;
    try {	    
      this.configurationManager.lockConfiguration(this.getProjectLockTimeoutInSeconds(), TimeUnit.SECONDS);
      locked = true;
      Configuration newcfg = gen.compute();
      // A null from compute means the requested state equals the current one, so nothing is
      // applied and the caller sees false.
      if (newcfg == null) {
        return false;
      } else {
        applyConfiguration(newcfg, gen.description());
        return true;
      }
    } finally {
      // Unlocks on every path once locked, including when compute or applyConfiguration throws, so
      // a failed edit never leaves the project locked.
      if (locked) {
        this.configurationManager.unlockConfiguration();
      }
    }
  }
  
  @Override
  public void addComponentDefinition(final Component comp) throws BradatoException {
    
    // The boolean result is ignored, so callers of this method cannot tell whether anything
    // changed.
    applyConfigurationChangeInProjectLock(new NewConfigurationGenerator() {
      public Configuration compute() throws BradatoException {
        log.info(description());
        Configuration incoming = sourceCfg.clone();
        incoming.getComponentPalette().put(comp.getName(), comp, false);
        return incoming;
      }
      
      @Override
      public String description() {
        return String.format("addComponentDefinition %s", comp.getName() );
      }
    });
    
  }
  
  @Override
  public Component getComponentDefinition(String name) throws BradatoException {
    // Returns a clone so that changes the caller makes to the result cannot alter the source
    // palette; the same pattern is used by the other getters that clone.
    Component comp = this.sourceCfg.getComponentPalette().getTemplate(name);
    if (comp == null) {
      return null;
    } else {
      return comp.clone();
    }
  }
  
  
  @Override
  public boolean updateComponentDefinition(final Component def) throws BradatoException {
    return applyConfigurationChangeInProjectLock(new NewConfigurationGenerator() {
      
      @Override
      public String description() {
        return def.getName();
      }
      
      public Configuration compute() throws BradatoException {
        log.info(description());
        // The existence check is made against sourceCfg before cloning. An unknown name throws, so
        // update cannot be used to add a definition.
        if (sourceCfg.getTemplate(def.getName()) == null ) {
          throw new BradatoException(ConfigurationError.COMPONENT_DOES_NOT_EXIST, 
              "Attempted to update component %s which does not exist", 
              def.getName());
        }
        
        Configuration incoming = sourceCfg.clone();
        // The old definition is removed from the clone first so that it can be compared with the
        // incoming one and then replaced under the same name.
        Component existing = incoming.getComponentPalette().remove(def.getName());
        // An identical definition yields null, so the method returns false and no commands are
        // queued. For example, submitting an unchanged copy returned by getComponentDefinition has
        // this effect.
        if (def.equals(existing)) {
          return null; 
        } else {
          incoming.getComponentPalette().put(def.getName(), def, false);
          return incoming;
        }
      }
    });
    
  }
  
  public Component removeComponentDefinition(final String name) throws BradatoException {
    
    // The anonymous generator can only write to a final local, so the removed definition is passed
    // out through this holder and returned after the lock is released.
    final AtomicReference<Component> comp = new  AtomicReference<Component>();
    
    applyConfigurationChangeInProjectLock(new NewConfigurationGenerator() {
      
      @Override
      public String description() {
        return name;
      }
      
      public Configuration compute() throws BradatoException {
        log.info(description());
        if (sourceCfg.getTemplate(name) == null) {
          throw new BradatoException(ConfigurationError.COMPONENT_DOES_NOT_EXIST, 
              "Attempted to remove component %s which does not exist", 
              name);
        }
        
        Configuration incoming = sourceCfg.clone();
        // The removed definition is recorded before applyConfiguration runs. If applying the
        // change later fails, the exception propagates and the holder's value is never returned.
        comp.set(incoming.getComponentPalette().remove(name));
        return incoming;
      }
    });
    
    // Null only when compute did not run to completion, since a missing name throws before the
    // holder is set.
    return comp.get();
  }
  
  @Override
  public List<String> getWorkflowNames() {
    ArrayList<String> res = new ArrayList<String>();
    
    for (Workflow wf : this.sourceCfg.getWorkflows()) {
      // The workflow named "admin" is hidden here, and the update and remove paths refuse to touch
      // it.
      if (!"admin".equals(wf.getName())) {
        res.add(wf.getName());
      }
    }
    Collections.sort(res);
    return res;
  }

  public List<String> getDistributionSchemeNames() {
    // Collects every Spring bean of the distribution scheme type, searching the runtime
    // application context and its ancestor contexts, and returns the bean names.
    return Arrays.asList(BeanFactoryUtils.beanNamesForTypeIncludingAncestors(this.runtimeCfg.getApplicationContext(), WorkflowDistributionScheme.class));
  }

  
  @Override
  public void addWorkflow(final Workflow wf, 
      final String nodeset, final String distributionSchemeName) throws BradatoException {
    applyConfigurationChangeInProjectLock(new NewConfigurationGenerator() {
      
      @Override
      public String description() {
        return String.format("addWorkflow %s:%s:%s", wf.getName(), nodeset, distributionSchemeName);
      }
      
      public Configuration compute() throws BradatoException {
        log.info(description());
        
        // Without an explicit scheme, the bean name "defaultDistributionScheme" is used; it only
        // matters when a nodeset is given.
        String distScheme = distributionSchemeName != null ? distributionSchemeName : "defaultDistributionScheme";
        Configuration incoming = sourceCfg.clone();
        incoming.addWorkflow(wf.clone());
        
        // A blank or null nodeset adds the workflow with no explicit location. A non-blank one
        // must name an existing nodeset in a non-default topology, or the whole edit is rejected.
        if (StringUtils.isNotBlank(nodeset)) {
          // In the default local topology, workflow locations cannot be set at all, even if the
          // nodeset name would resolve.
          if (ConfigurationFactory.isDefaultLocalTopology(sourceCfg.getTopology())) {
            throw new BradatoException(ConfigurationError.NODESET_DOES_NOT_EXIST, 
                "Workflow locations can not be set for the default/local topology");
          }
          NodeSet ns = sourceCfg.getTopology().getNodeSet(nodeset);
          if (ns == null) {
            throw new BradatoException(ConfigurationError.NODESET_DOES_NOT_EXIST, 
                "Cannot add workflow %s, layout nodeset %s does not exist", 
                wf.getName(), nodeset);
          }
          
          // The nodeset is looked up in sourceCfg, but the location is added to the clone's
          // topology, which is the one applied.
          incoming.getTopology().addWorkflowLocation(new WorkflowLocation(wf.getName(), distScheme, ns));
        }
        return incoming;
      }
    });
  }
  
  @Override
  public Workflow getWorkflow(String workflowName) {
    Workflow wf = this.sourceCfg.getWorkflow(workflowName);
    if (wf == null) {
      return null;
    } else {
      return wf.clone();
    }
  }
  
  @Override
  public boolean updateWorkflow(final Workflow newWf) throws BradatoException {
    return applyConfigurationChangeInProjectLock(new NewConfigurationGenerator() {
      
      @Override
      public String description() {
        return String.format("updateWorkflow %s", newWf.getName());
      }
      
      public Configuration compute() throws BradatoException {
        log.info(description());
        
        // "admin" is rejected before any lookup, so updating it fails even though it exists.
        if ("admin".equals(newWf.getName())) {
          throw new BradatoException(ConfigurationError.GENERAL_ERROR, 
              "Attempted to update the admin workflow which is not supported");
        }
        
        if (sourceCfg.getWorkflow(newWf.getName()) == null) {
          throw new BradatoException(ConfigurationError.WORKFLOW_DOES_NOT_EXIST, 
              "Attempted to update workflow %s which does not exist", 
              newWf.getName());
        } else {
          Configuration incoming = sourceCfg.clone();
          // Removing the old copy allows both the equality check and the later re-add under the
          // same name.
          Workflow oldWf = incoming.removeWorkflow(newWf.getName());
          // An unchanged workflow returns null, so updateWorkflow reports false and nothing is
          // applied.
          if (newWf.equals(oldWf)) {
            return null;
          } else {
            // Make sure any referenced subflows or components exist
            for(ConfigurationReference ref : newWf.getReferences()) {
              if (ref.getType() == StageType.SUBFLOW) {
                // Subflow references are checked against the clone, which no longer holds the old
                // workflow. A workflow that names itself as a subflow therefore fails this check.
                if (incoming.getWorkflow(ref.getName()) == null) {
                  throw new BradatoException(ConfigurationError.WORKFLOW_DOES_NOT_EXIST, 
                      "Subflow %s referenced in updated workflow %s does not exist",
                      ref.getName(), newWf.getName());
                }
              } else {
                if (incoming.getTemplate(ref.getName()) == null) {
                  throw new BradatoException(ConfigurationError.COMPONENT_DOES_NOT_EXIST, 
                      "Component %s referenced in updated workflow %s does not exist",
                      ref.getName(), newWf.getName());
                }
              }
            }
            incoming.addWorkflow(newWf.clone());
            return incoming;
          }
        }
      }
    });
  }
  
  @Override
  public Workflow removeWorkflow(final String name) throws BradatoException {
    
    final AtomicReference<Workflow> oldWf = new AtomicReference<Workflow>();
    
    applyConfigurationChangeInProjectLock(new NewConfigurationGenerator() {
      
      @Override
      public String description() {
        return String.format("removeWorkflow %s", name);
      }
      
      public Configuration compute() throws BradatoException {
        log.info(description());
        
        // As with updateWorkflow, "admin" is refused before the existence check.
        if ("admin".equals(name)) {
          throw new BradatoException(ConfigurationError.GENERAL_ERROR, 
              "Attempted to remove the admin workflow which is not supported");
        }
        if (sourceCfg.getWorkflow(name) == null) {
          throw new BradatoException(ConfigurationError.WORKFLOW_DOES_NOT_EXIST, 
              "Attempted to remove workflow %s which does not exist", 
              name);
        } else {
          // Scans every source workflow for subflow references to this name. Any hit blocks
          // removal and lists the referencing workflows in the error message.
          List<String> referencingWorkflows = findReferencingWorkflows(name);
          if (referencingWorkflows.size() > 0) {
            throw new BradatoException(PlatformError.DYNAMIC_CHANGE_FAILED, 
                "Worklow %s cannot be removed; it is used as a subflow in %s", name,
                StringUtils.join(referencingWorkflows, ", "));            
          } 
          // An explicit workflow location also blocks removal, so the caller must first remove it
          // with removeWorkflowLocation.
          if (sourceCfg.getTopology().getWorkflowLocation(name) != null) {
            throw new BradatoException(PlatformError.DYNAMIC_CHANGE_FAILED, 
                "Workflow %s cannot be removed; it has a workflow location specified for it " + 
                "(which means subflows it references may have their location defaulted based on it)", name);
          }
          
          Configuration incoming = sourceCfg.clone();
          oldWf.set(incoming.removeWorkflow(name));
          // The null branch returns no change, so removeWorkflow then returns null.
          if (oldWf.get() != null) {
            return incoming;
          } else {
            return null;
          }                           
        }
      }
    });
    
    return oldWf.get();
  }
  
  private List<String> findReferencingWorkflows(String name) {
    ArrayList<String> res = new ArrayList<String>();
    // Scans sourceCfg rather than the runtime configuration. A workflow that references the name
    // more than once appears once per reference.
    for (Workflow wf : this.sourceCfg.getWorkflows()) {
      for (ConfigurationReference ref : wf.getReferences()) {
        if (ref.getType() == StageType.SUBFLOW && ref.getName().equals(name)) {
          res.add(wf.getName());
        }
      }
    }
    return res;
  }
  
  
  /**
   * Synchronized so that two edits cannot interleave their beginModification and endModification
   * sequences on the shared modifier. The project lock only covers edits from this process's
   * callers.
   */
  private synchronized void applyConfiguration(final Configuration incoming, 
      String description) throws BradatoException{
    // Checked before anything is computed, so disabling dynamic configuration causes no side
    // effects beyond the exception.
    if (!allowDynamicConfiguration) {
      throw new BradatoException(PlatformError.DYNAMIC_CHANGE_FAILED, "Dynamic changes have been disabled");
    }

    log.info("Applying a new configuration to the system - START %s", description);
    try {
        // The copy is taken before post-processing so that the source-side diff below compares
        // unprocessed configurations, while incoming itself is post-processed for the runtime
        // diff.
        Configuration newSourceCfg = incoming.clone();
        
        ConfigurationComparisonUtils utils = new ConfigurationComparisonUtils(false);
        
        // Post-processes against the parent of the runtime application context. The cast assumes
        // that parent is a ConfigurableApplicationContext.
        new ConfigurationProcessor(incoming).postProcess((ConfigurableApplicationContext)this
                .runtimeCfg.getApplicationContext().getParent(), true);
        // Runtime-side diff: each change set describes one addition, deletion or modification
        // between the running and the incoming configuration.
        List<ConfigurationChangeSet<?>> changeSetToApply = utils.compare(this.runtimeCfg, incoming);
        
        log.debug("Changes to apply before decompisition: %s", changeSetToApply);
        // look ahead for incompatible changes 
        for (ConfigurationChangeSet<?> cs: changeSetToApply) {
          // Only workflows, components and workflow locations can change dynamically. Any other
          // changed type, such as a schema, aborts the whole edit before any command is queued.
          if (cs.getType()!=Workflow.class &&
              cs.getType()!=Component.class &&
              cs.getType()!=WorkflowLocation.class) {
            throw new IllegalArgumentException("Incompatible changes requested for type: " + cs.getType());
          }
        }
        // filter changes into valid sequence by automatically expanding the change set
        changeSetToApply = ConfigurationApiBeanUtils.decomposeChangeset(changeSetToApply, incoming);
        AieDynamicModifier aieModifier = getAieModifier();
        aieModifier.beginModification();
        
        log.info("Changes to apply: %s", changeSetToApply);
        applyChangeSet(aieModifier, changeSetToApply);
        
        // Source-side diff, queued as its own command so that the source configuration is updated
        // through the queue along with the runtime changes.
        List<ConfigurationChangeSet<?>> sourceCfgChanges = utils.compare(this.sourceCfg, newSourceCfg);
        log.info("Current source changes: %s", sourceCfgChanges);
        aieModifier.addCommand( new UpdateSourceConfigurationCommand(sourceCfgChanges));
        
        log.info("Updating all beans referencing the configuration");
        // Updates all beans that hold a reference to the current configuration to
        // use the new configuration
        aieModifier.addCommand( new NotifyRuntimeConfigurationAwareCommand());
        aieModifier.addCommand( new NotifyPerfmonNotificationListeners() );
        
        // Persist dynamic xml
        aieModifier.addCommand(new PersistDynamicXmlCommand() );
        
        // Triggers the aieStartedCommand for the workflows and components that
        //  are set to start automatically
        aieModifier.addCommand( new TriggerAieStartedCommand(changeSetToApply) );

        // Checked after all commands are queued but before endModification. If the lock broke
        // meanwhile, the flag is reset for the next edit and the change is abandoned.
        if (this.configurationLockListener.isBroken()) {
          configurationLockListener.reset();
          throw new BradatoException(PlatformError.DYNAMIC_CHANGE_FAILED, "Lost project lock while preparing dynamic xml changes");
        }
        // The commands queued since beginModification are handed over as a unit here. Before this
        // call nothing is applied.
        aieModifier.endModification();
        
        log.info("Applying a new configuration to the system - END %s", description);
      
    } catch (RuntimeException e) {
      // Only runtime exceptions are reported as system events before being rethrown. Checked
      // BradatoExceptions propagate without an event.
      ConfigurationApiBeanSystemEvents systemEvents = 
          new ConfigurationApiBeanSystemEvents(systemEventPublisher, description);
      systemEvents.emit(e);
      throw e;    
    }
  }
  
  private void applyChangeSet(AieDynamicModifier aieModifier, List<ConfigurationChangeSet<?>> changeSetToApply) throws BradatoException {
    
    // Names of workflows deleted earlier in this change list. Component replacements skip them,
    // and a later re-addition takes a name back out.
    HashSet<String> deletedWorkflows = new HashSet<String>();
    // First check that each workflow deletion is allowed.
    for (ConfigurationChangeSet<?> cs: changeSetToApply) {
      // All removal checks are queued ahead of every change command, so a refused removal is
      // detected before any component or workflow command in the list.
      if (cs.getType() == Workflow.class && cs.isDeletion()) {
        aieModifier.addCommand(new CheckWorkflowRemoveAllowedCommand(((Workflow)cs.getOld()).getName()));
      }
    }
    
    for (ConfigurationChangeSet<?> cs: changeSetToApply ) {
      log.debug("Applying change: %s", cs);
      if (cs.getType() == Component.class) {
        Component comp = (Component)cs.getNew();
        Component old = (Component)cs.getOld();
        
        if (cs.isDeletion() ) {
          aieModifier.addCommand(new RemoveComponentCommand(old));
        } else if (cs.isModification()) {
          aieModifier.addCommand(new ReplaceComponentCommand(old,comp));
          // now perform replace component in each workflow that is not being deleted
          for (String workflowName : getComponentDefinitionUsage(this.runtimeCfg, comp.getName())) {
            // Usage is looked up in the old runtime configuration, which gives the workflows
            // currently running the old definition. Those already deleted in this change list need
            // no in-place replacement.
            if (deletedWorkflows.contains(workflowName)) {
              continue;
            }
            Workflow workflow = this.runtimeCfg.getWorkflow(workflowName);
            ConfigurationReference newCfgRef = workflow.get(comp.getName());
            // The old and new reference type are both taken from the same runtime reference, so
            // the stage type is kept as it was.
            aieModifier.addCommand(new ReplaceComponentInWorkflowCommand(workflowName, old, comp, newCfgRef.getType(), newCfgRef.getType()));
          }
        } else if (cs.isAddition()) {
          aieModifier.addCommand(new AddComponentCommand(comp));
        }
      } else if (cs.getType() == Workflow.class) {
        Workflow newWf = (Workflow)cs.getNew();
        Workflow oldWf = (Workflow)cs.getOld();
        if (cs.isDeletion()) {
          aieModifier.addCommand(new RemoveWorkflowCommand(oldWf));
          deletedWorkflows.add(oldWf.getName());
        } else if (cs.isModification()) {
          // Workflow changes must already have been split into a deletion and an addition by
          // decomposeChangeset. A modification reaching this point aborts the edit.
          throw new BradatoException(PlatformError.CODE_ERROR, 
                                     "Workflow modifications should be handled via a delete and add instead of: %s", 
                                     cs);
        } else if (cs.isAddition()) {
          aieModifier.addCommand(new AddWorkflowCommand(newWf));
          // A workflow deleted and then re-added in the same list is no longer treated as deleted,
          // so later component replacements apply to it again.
          deletedWorkflows.remove(newWf.getName());
        }
        
      } else if (cs.getType() == WorkflowLocation.class) {
        if (cs.isAddition()) {
          aieModifier.addCommand(new AddWorkflowLocationCommand((WorkflowLocation)cs.getNew()));
        } else if (cs.isDeletion()) {
          aieModifier.addCommand(new RemoveWorkflowLocationCommand((WorkflowLocation)cs.getOld()));
        } else {
          // A changed location is applied as a removal of the old location followed by an addition
          // of the new one, in that order.
          aieModifier.addCommand(new RemoveWorkflowLocationCommand((WorkflowLocation)cs.getOld()));
          aieModifier.addCommand(new AddWorkflowLocationCommand((WorkflowLocation)cs.getNew()));
        }
      } else {
        throw new IllegalArgumentException("Unknown Change request " + cs.getType().getName());
      }      
    }      
 
    
  }

  @Override
  public boolean isServiceOnNode(Node node, String serviceName) {
    return this.runtimeCfg.isServiceOnNode(node, serviceName);
  }
  
  @Override
  public boolean isWorkflowOnNode(Node node, String workflowName) {
    return this.runtimeCfg.isWorkflowOnNode(node, workflowName);
  }
  
  public WorkflowLocation getDefaultedWorkflowLocation(String workflowName) {
    return this.runtimeCfg.getDefaultedWorkflowLocation(workflowName);
  }
  
  @Override
  public WorkflowLocation removeWorkflowLocation(final String name) throws BradatoException { 
    final AtomicReference<WorkflowLocation> oldWl = new AtomicReference<WorkflowLocation>();    
    applyConfigurationChangeInProjectLock(new NewConfigurationGenerator() {
      
      public Configuration compute() throws BradatoException {
        log.info(description());
        
        Configuration incoming = sourceCfg.clone();
        oldWl.set(incoming.getTopology().removeWorkflowLocation(name));
        if (oldWl.get() != null) {
          return incoming;
        } else {
          return null;
        }
      }
      
      @Override
      public String description() {
        return String.format("removeWorkflowLocation for %s", name);
      }
    });
    
    return oldWl.get();
  }
  
  
  /**
   * Adds a workflow location to the topology of the runtime configuration.
   */
  public void updateWorkflowLocation(WorkflowLocation wl) {
    // Adds the location directly to the runtime topology, with no project lock, no command queue
    // and no change to sourceCfg.
    this.runtimeCfg.getTopology().addWorkflowLocation(wl);
  }
  
  
  @Override
  public Node getCurrentNode() {
    return this.runtimeCfg.getTopology().getNode(Platform.instance.getNodeName());
  }
  
  @Override
  public Component getRuntimeComponentDefinition(String name) throws BradatoException {
    Component comp = this.runtimeCfg.getComponentPalette().getTemplate(name);
    if (comp == null) {
      return null;
    } else {
      return comp.clone();
    }
  }

  @Override
  public List<String> getRuntimeWorkflowNames() {
    ArrayList<String> res = new ArrayList<String>();
    
    for (Workflow wf : this.runtimeCfg.getWorkflows()) {
      res.add(wf.getName());
    }
    Collections.sort(res);
    return res;
  }
  
  @Override
  public Workflow getRuntimeWorkflow(String workflowName) {
    Workflow wf = this.runtimeCfg.getWorkflow(workflowName);
    if (wf == null) {
      return null;
    } else {
      return wf.clone();
    }    
  }
  
  @Override
  public Topology getTopology() {
    // Cloned so that callers cannot alter the source topology.
    return this.sourceCfg.getTopology().clone();  
  }  
  
  

  public AieDynamicModifier getAieModifier() {
    return modifier;
  }
  
  public void setAieModifier(AieDynamicModifier aieModifier) {
    this.modifier = aieModifier;
  }
  
  /**
   * Workflows re-added by inverted removals during a rollback, collected so they can be started
   * together when the rollback completes. The list is cleared whenever a new working copy is
   * started.
   */
  private final ArrayList<String> removedWorkflowsAddedBackDuringRollback = new ArrayList<String>();
  
  @Override
  public void execute(String command) throws BradatoException {
    ConfigurationCommand cmd = deserializeCommand(command);
    
    // When no runtime configuration has been supplied yet, it is fetched by bean name from the
    // application's context before the working copy is cloned.
    if (this.runtimeCfg == null) {
      this.runtimeCfg = (Configuration) Bradato.getInstance().getConfiguration().getApplicationContext().getBean("aieRuntimeConfiguration");
    }
    // The first command of a batch clones the runtime configuration. Later commands in the batch
    // keep mutating the same copy.
    if (this.newRuntimeCfg == null) {
      this.newRuntimeCfg = this.runtimeCfg.clone();
      this.removedWorkflowsAddedBackDuringRollback.clear();
    }
    
    try {
      log.debug("localizing dynamic command %s", command);
      cmd.localize();
      log.debug("executing dynamic command %s", command);
      cmd.execute(this.sourceCfg, this.newRuntimeCfg);
      // This notification ends a batch. Clearing the working copy makes the next executed command
      // start from a fresh clone of runtimeCfg.
      if (cmd instanceof NotifyRuntimeConfigurationAwareCommand) {
        this.newRuntimeCfg = null;
      }
    } finally {
      log.debug("executed %s", command);
    }    
  }
  
  @Override
  public void rollback(String command) throws BradatoException {
    // A rollback can arrive before any execute in this process, so the working copy is created
    // here as well.
    if (this.newRuntimeCfg == null) {
      this.newRuntimeCfg = this.runtimeCfg.clone();
    }
    // Rolling back runs the inverse of the serialized command against the same working copy that
    // execute uses.
    ConfigurationCommand cmd = deserializeCommand(command).invert();
    cmd.localize();
    cmd.execute(this.sourceCfg, this.newRuntimeCfg);

    if(cmd instanceof AddWorkflowCommand) {
      // Keep track of workflows added back during rollback so they can be restarted.
      this.removedWorkflowsAddedBackDuringRollback.add(((AddWorkflowCommand)cmd).getWorkflow().getName());
    } else if(cmd instanceof RollbackCompleteCommand) {
      // done with rollback of a series of commands
      TriggerAllStartedCommand allStarted = new TriggerAllStartedCommand(this.removedWorkflowsAddedBackDuringRollback);
      this.removedWorkflowsAddedBackDuringRollback.clear();
      allStarted.execute(this.sourceCfg, this.newRuntimeCfg);
    }    
  }
  

  private ConfigurationCommand deserializeCommand(String command)  throws BradatoException {    
    Object obj;
    try {
      // Any deserialization failure is wrapped as a code error that quotes the offending command
      // text.
      obj = XMLSerializer.getInstance().deserialize(command);
    } catch (Exception e) {
      throw new BradatoException(PlatformError.CODE_ERROR, e, "Invalid command %s passed to DyamicConfigurationCommandHandler", command);
    }      
    // Well-formed XML that yields some other object type is reported as an unknown command.
    if (obj instanceof ConfigurationCommand) {
      return (ConfigurationCommand)obj;
    } else {
      throw new BradatoException(PlatformError.UNKNOWN_COMMAND, "Received an unknown command: %s", command);
    }
  }
  
  public ConfigurationManager getConfigurationManager() {
    return this.configurationManager;
  }
  
  @Override
  public void updateConfigurationManager(ConfigurationManager manager) {
    this.configurationManager = manager;
  }
  
  public void add(ConnectorDefinition def, String nodeset) throws BradatoException {
    // A null nodeset keeps whatever nodeset the definition already carries.
    if (nodeset != null) {
      def.setNodeset(nodeset);
    }
    
    ServiceFactory.getService(ConnectorDefinitionStore.class).add(def);
  }
  
  private ConnectorDefinition internalGetConnector(String connectorName)  throws BradatoRuntimeException {    
    try {
      ConnectorDefinition cdef = ServiceFactory.getService(ConnectorDefinitionStore.class).getConnector(connectorName);
      // The store is checked first. Only a name missing from the store falls back to a connector
      // declared in the runtime configuration, and only when one has been supplied.
      if (cdef == null && this.runtimeCfg != null) {
        // return the configuration if it exists in the original project configuration
        cdef = this.runtimeCfg.getConnector(connectorName);
      }
      return cdef;
    } catch (BradatoException e) {
      throw new BradatoRuntimeException(e);
    }      
  }
    
  
  @Override
  public ConnectorDefinition getConnector(String connectorName)  {
    return internalGetConnector(connectorName);
  }
  

  @Override
  public ConnectorDefinition getConnectorRuntimeConfiguration(String connectorName) {
    return internalGetConnector(connectorName);
  }
  
  public void removeConnectorsByNameSpaceID(String nameSpaceID) throws BradatoException{
    ServiceFactory.getService(ConnectorDefinitionStore.class).removeByNamespace(nameSpaceID);
  }
  
  public List<ConnectorDefinition> removeConnectors(List<String> connectorNames) throws BradatoException {
    // Holders are created for every name and filled with the definition found for it. The
    // returned list has one entry per requested name.
    List<AtomicReference<ConnectorDefinition>> defs = new ArrayList<AtomicReference<ConnectorDefinition>>(connectorNames.size());
    for(int i = 0; i < connectorNames.size(); i++) {
      defs.add(new AtomicReference<ConnectorDefinition>());
    }

    List<String> toRemove = new ArrayList<String>();
    
    for(String connectorName : connectorNames) {
      
      // Every name is resolved before anything is removed, so one unknown name throws with the
      // store still unchanged. For example, ["a","b"] with "b" unknown removes nothing.
      final ConnectorDefinition def = getConnector(connectorName);
      if(def == null) {
        throw new BradatoException(ConnectorError.CONNECTOR_DOES_NOT_EXIST, 
            "Attempted to remove connector %s which does not exist", connectorName);
      }

      defs.get(toRemove.size()).set(def);
      toRemove.add(connectorName);
    }
    
    for(String name : toRemove) {      
      // a connector that is currently running cannot be removed
      ConnectorExecutionRecord cstatus = ServiceFactory.getService(ConnectorHistoryApi.class).getCurrentExecutionRecord(name);
      log.info("cstatus: %s",cstatus);
      // A connector with no execution record, a NOT_RUNNING status or an external execution can be
      // removed. Any other status throws, and connectors earlier in the list stay removed.
      if ( (cstatus != null && cstatus.getStatus() != ConnectorExecutionStatus.NOT_RUNNING) && !cstatus.isExternal()) {
        throw new BradatoException(PlatformError.DYNAMIC_CHANGE_FAILED, 
            "Connector %s cannot be modified or removed; it is currently running", name);
      }
      ServiceFactory.getService(ConnectorDefinitionStore.class).remove(name);
    }
    
    List<ConnectorDefinition> result = new ArrayList<ConnectorDefinition>(defs.size());
    for(AtomicReference<ConnectorDefinition> def : defs) {
      result.add(def.get());
    }
    return result;
  }

  public ConnectorDefinition removeConnector(String connectorName) throws BradatoException {
    List<String> connectorNames = Arrays.asList(connectorName);
    List<ConnectorDefinition> defs = removeConnectors(connectorNames);
    // Returns the definition that removeConnectors found for the removed connector.
    if(!defs.isEmpty()) {
      return defs.get(0);
    }
    return null;
  }
  
  public boolean update(final ConnectorDefinition def) throws BradatoException {
    
    // Uses the same lookup as getConnector, so a connector known only from the runtime
    // configuration also passes this check and is then written into the store.
    if (getConnector(def.getName()) == null) {
      throw new BradatoException(ConnectorError.CONNECTOR_DOES_NOT_EXIST, 
          "Attempted to update connector %s which does not exist", def.getName());
    }
    // Stored through the same add call used for new definitions. The method always returns true
    // when no exception is thrown.
    ServiceFactory.getService(ConnectorDefinitionStore.class).add(def);
    return true;
  }

  
  @Override
  public List<String> getConnectorNames() {
    try {
      ArrayList<String> res = new ArrayList<String>();
      // Only store names are listed, so connectors present just in the runtime configuration are
      // not returned here.
      for (String nm : ServiceFactory.getService(ConnectorDefinitionStore.class).getConnectorNames()) {
        res.add(nm);
      }
      return res;
    } catch (BradatoException ex) {
      throw new BradatoRuntimeException(ex);
    }    
  }
  
  @Override
  public ConnectorLocation getDefaultedConnectorLocation(String connectorName) {
    ConnectorDefinition cdef = internalGetConnector(connectorName);
    // An unknown connector yields null rather than a defaulted location.
    if (cdef == null) {
      return null;
    }
    // placed as the node places it: a connector naming no nodeset runs on the default connector nodeset
    return sourceCfg.getDefaultedConnectorLocation(connectorName, cdef);
  }
  
  
  
  public List<String> getActivatedModuleNames() {
    // An explicit module list in the source configuration wins. Otherwise every installed module
    // counts as activated.
    if (this.sourceCfg.hasModulesSpecified()) {
      return this.sourceCfg.getLoadedModules();
    } else {
      return new ArrayList<String>(Modules.getInstalledModules().keySet());
    }
    
  }
  
  public boolean isAllowDynamicConfiguration() {
    return allowDynamicConfiguration;
  }
  
  public void setAllowDynamicConfiguration(boolean allowDynamicConfiguration) {
    this.allowDynamicConfiguration = allowDynamicConfiguration;
  }
  
  
  public void setProjectLockTimeoutInSeconds(long seconds) {
    this.projectLockTimeoutInSeconds = seconds;
  }
  
  public long getProjectLockTimeoutInSeconds() {
    return this.projectLockTimeoutInSeconds;
  }
  
  public List<String> getConfigurableComponentClassNames() {
    List<String> list = new ArrayList<String>();
    for (Map.Entry< String, ModuleInfo > entry : Modules.getInstalledModules().entrySet()) {
      // Only modules loaded by the source configuration contribute component classes.
      if(!sourceCfg.isModuleLoaded(entry.getKey())) {
        continue;
      }
      for (String className : entry.getValue().getComponents()) {
        Class<? extends Stage> clazz;
        try {
          // A class named in a module descriptor that cannot be resolved as a Stage aborts the
          // whole listing with a runtime exception naming the module.
          clazz = ReflectionUtils.forName(className, Stage.class);
        } catch (BradatoException e) {
          throw new BradatoRuntimeException(PlatformError.CODE_ERROR, e, "Invalid module descriptor %s", entry.getKey());
        }
        ComponentDescription cdAnnotation = clazz.getAnnotation(ComponentDescription.class);
        ConfigurationOptionInfo coiAnnotation = clazz.getAnnotation(ConfigurationOptionInfo.class);
        // A class with neither annotation is listed. A class with both annotations and no groups
        // in either is listed by the next branch.
        if (cdAnnotation == null && coiAnnotation == null) {
          list.add(className);
        } else if (cdAnnotation != null && coiAnnotation != null && cdAnnotation.groups() == null && coiAnnotation.componentGroups() == null) {
          list.add(className);
        } else { 
          // Every other class is listed unless either annotation's groups contain "SYSTEM". For
          // example, groups {"SYSTEM"} on ComponentDescription alone exclude the class, while
          // groups {"IO"} keep it.
          boolean isSystem = false;
        
          if (cdAnnotation != null && cdAnnotation.groups() != null) {
            if (Arrays.asList(cdAnnotation.groups()).contains("SYSTEM")) {
              isSystem = true;
            }
          }
          if (coiAnnotation != null && coiAnnotation.componentGroups() != null) {
            if (Arrays.asList(coiAnnotation.componentGroups()).contains("SYSTEM")) {
              isSystem = true;
            }
          }
          if(!isSystem) {
            list.add(className);              
          }
        }
      }
    }
    for (Component comp : this.sourceCfg.getComponentPalette()) {
      String implenClassName = comp.getImplementingClassName();
      try {
        // Palette definitions add their implementing classes when not already listed, skipping any
        // class that implements PlatformService.
        Class<? extends PlatformComponent> platClass = (Class<? extends PlatformComponent>) getClass().getClassLoader().loadClass(implenClassName);
        if (!list.contains(implenClassName) && (!PlatformService.class.isAssignableFrom(platClass))) {
          list.add(comp.getImplementingClassName());
        }
      } catch (ClassNotFoundException e) {
        // An unloadable palette class is logged and skipped, so the remaining classes are still
        // returned.
        this.log.error(ConfigurationError.INVALID_CONFIGURATION, e, "Class not found");
      }

    }
    Collections.sort(list);

    return list;
  }

  @Override
  public List<String> getConfigurableConnectorClassNames() {
    List<String> list = new ArrayList<String>();
    for (Map.Entry<String, ModuleInfo> entry : Modules.getInstalledModules().entrySet()) {
      if(!sourceCfg.isModuleLoaded(entry.getKey())) {
        continue;
      }
      // Adds every connector class of each loaded module without removing duplicates, so a class
      // offered by two modules can appear twice.
      list.addAll(entry.getValue().getConnectors().values());
    }
    // Scanner classes of stored connectors are added only if not already present. The final list
    // is sorted alphabetically.
    for(String cname : this.getConnectorNames()) {
      String clazz = getConnector(cname).getScannerClass();
      if(clazz != null && !list.contains(clazz)) {
        list.add(clazz);
      }
    }
    Collections.sort(list);
    return list;  
  }

  @Override
  public String getDynamicConfigFile() throws BradatoException {
    URI uri = this.configurationManager.getDynamicConfigurationURI();
    // No dynamic configuration URI yields null rather than an exception.
    return uri == null ? null : uri.toString();
  }

  public boolean isUseSSL() {
    return runtimeCfg.getSecurityInfo().isUseSSL();
  }
  
  public long getLastUpdate() throws BradatoException {
    return this.configurationManager.getLastUpdate();
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    // Set up the command queue
    if (modifier == null) {
      // This registers the bean as the queue's worker, so queued commands reach execute and
      // rollback. The configuration manager must already be set through
      // updateConfigurationManager.
      CoordinatedCommandQueue commandQueue = this.configurationManager.getCommandQueue();
      commandQueue.registerWorker(this);
      modifier = new CommandQueueBasedDynamicModifier(commandQueue);
    }
    this.configurationManager.setConfigurationBreakableLockListener(this.configurationLockListener);
  } 
  
}
