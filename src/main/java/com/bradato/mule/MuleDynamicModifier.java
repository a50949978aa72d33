package com.bradato.mule;

import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.Workflow;
import com.bradato.mule.avm.BradatoConnector;
import com.bradato.mule.avm.BradatoMessageReceiver;
import com.bradato.platform.transport.MonitorableTransport;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.service.Platform;
import com.bradato.util.BradatoLogger;
import com.bradato.util.MessageUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mule.MuleManager;
import org.mule.umo.UMOComponent;
import org.mule.umo.UMOException;
import org.mule.umo.model.UMOModel;
import org.mule.umo.provider.UMOConnector;

/**
 * Changes the bus of a running node as its configuration changes: adds, removes, pauses and
 * resumes the stages of workflows and replaces components.
 */
public final class MuleDynamicModifier {

  private static final BradatoLogger log = BradatoLogger.getLogger(MuleDynamicModifier.class);

  private MuleDynamicModifier() {
  }

  /**
   * @param workflowName the workflow the receiver belongs to; the queue name does not depend on it
   * @param receiverName a workflow name, a qualified component name or a service name; a URI
   *        (such as {@code lb://ingest}) is its own endpoint
   * @return the uri of the local queue of the receiver, e.g. {@code avm://ingest.parse}
   */
  public static String queueURI(String workflowName, String receiverName) {
    String protocol = MessageUtils.getDefaultTransportProtocol();
    // Without a configured default protocol the queue uses "avm".
    return MessageUtils.getQueueURI(receiverName, protocol == null ? "avm" : protocol);
  }

  /**
   * @return true if the bus runs stages of the workflow
   */
  public static boolean isMuleModelRunning(String workflowName) {
    // Before the bus exists or has started no workflow runs, and the model is not touched.
    if (!MuleManager.isInstanciated() || !MuleManager.getInstance().isStarted()) {
      return false;
    }
    return !stagesOf(workflowName).isEmpty();
  }

  /**
   * Adds the stages of a workflow that was added to the configuration, and starts them.
   */
  public static void add(Configuration cfg, Workflow workflow) throws BradatoException {
    // Only the stages this node is configured to run are registered.
    MuleUtils.registerWorkflow(cfg, cfg.getTopology().getNode(Platform.instance.getNodeName()), workflow);
  }

  /**
   * Stops and removes the stages of a workflow.
   */
  public static void remove(Configuration cfg, String workflowName) throws BradatoException {
    UMOModel model = MuleManager.getInstance().getModel();
    // stagesOf returns a new list, so unregistering stages does not disturb the loop.
    for (AieSedaComponent stage : stagesOf(workflowName)) {
      try {
        // If a stage fails to unregister, the exception stops the loop, and that stage and the
        // ones after it stay registered.
        model.unregisterComponent(stage.getDescriptor());
      } catch (UMOException e) {
        throw new BradatoException(PlatformError.MULE_EXCEPTION, e, "Could not remove stage %s", stage.getName());
      }
      // Instances and beans are forgotten only once the stage has left the model.
      MuleUtils.forgetInstances(stage.getName());
      MuleUtils.forgetBeans(cfg, stage.getName());
    }
  }

  /**
   * Stops taking messages from the queues of a workflow's stages, and from the stages of other
   * workflows that call it as a subflow, so that nothing enters the workflow while it is taken
   * down.
   */
  public static void pauseWorkflowEndpoints(Collection<Workflow> workflows, Workflow workflow) throws BradatoException {
    for (AieSedaComponent stage : stagesOf(workflow.getName())) {
      for (BradatoMessageReceiver<?, ?> rec : receiversOf(stage)) {
        // The workflow's own receivers stop first, then the calling stages are paused, so nothing
        // enters from either side.
        rec.stopWorkers();
      }
    }
    for (AieSedaComponent stage : callersOf(workflows, workflow.getName())) {
      pause(stage);
    }
  }

  /**
   * Resumes the stages of other workflows that call the workflow as a subflow, once the workflow
   * is back.
   */
  public static void resumeSubflows(Collection<Workflow> workflows, Workflow workflow) throws BradatoException {
    for (AieSedaComponent stage : callersOf(workflows, workflow.getName())) {
      // Resuming also restarts receiver threads, which undoes the stopWorkers() of
      // pauseWorkflowEndpoints.
      resume(stage);
    }
  }

  /**
   * Pauses the stages of a workflow: messages wait until they are resumed.
   */
  public static void pauseWorkflowComponents(Configuration cfg, String workflowName) throws BradatoException {
    for (AieSedaComponent stage : stagesOf(workflowName)) {
      pause(stage);
    }
  }

  /**
   * Resumes the paused stages of a workflow.
   */
  public static void resumeWorkflowComponents(Configuration cfg, String workflowName) throws BradatoException {
    for (AieSedaComponent stage : stagesOf(workflowName)) {
      resume(stage);
    }
  }

  /**
   * Checks that a workflow may be removed: no other workflow calls it and none of its queues holds
   * messages.
   *
   * @throws BradatoException if the workflow may not be removed
   */
  public static void checkRemoveAllowed(Configuration cfg, String workflowName) throws BradatoException {
    for (Workflow wf : cfg.getWorkflows()) {
      if (wf.getName().equals(workflowName)) {
        // A workflow that calls itself does not block its own removal.
        continue;
      }
      for (ConfigurationReference ref : wf.getReferences()) {
        // A reference calls the workflow either as a subflow stage or through a template whose
        // "subflow" property names it.
        if (callsWorkflow(cfg, ref, workflowName)) {
          throw new BradatoException(PlatformError.DYNAMIC_CHANGE_FAILED,
              "Workflow %s can not be removed, workflow %s calls it from %s", workflowName, wf.getName(), ref.getName());
        }
      }
    }
    for (AieSedaComponent stage : stagesOf(workflowName)) {
      for (BradatoMessageReceiver<?, ?> rec : receiversOf(stage)) {
        // Only transports that can list their queues are checked; queues on other transports count
        // as empty.
        Object transport = BradatoConnector.getTransport(rec.getUri().getScheme());
        if (transport instanceof MonitorableTransport && ((MonitorableTransport) transport).messages(rec.getUri()).iterator().hasNext()) {
          throw new BradatoException(PlatformError.DYNAMIC_CHANGE_FAILED,
              "Workflow %s can not be removed, messages are waiting at %s", workflowName, rec.getUri());
        }
      }
    }
  }

  /**
   * Disposes of receivers whose stage is no longer part of the bus.
   */
  public static void removeUnassociatedEndpoints() throws BradatoException {
    // Before the model exists there are no stages to compare receivers against.
    if (!MuleManager.isInstanciated() || MuleManager.getInstance().getModel() == null) {
      return;
    }
    UMOModel model = MuleManager.getInstance().getModel();
    for (Object o : MuleManager.getInstance().getConnectors().values()) {
      UMOConnector connector = (UMOConnector) o;
      if (!(connector instanceof BradatoConnector)) {
        continue;
      }
      // Unregistering a listener can change the receiver map, so the loop runs over a copy.
      for (Object r : new ArrayList<Object>(((BradatoConnector<?, ?>) connector).getReceivers().values())) {
        if (!(r instanceof BradatoMessageReceiver)) {
          continue;
        }
        BradatoMessageReceiver<?, ?> rec = (BradatoMessageReceiver<?, ?>) r;
        // A receiver is kept while a component with its stage's name is registered.
        if (!model.isComponentRegistered(rec.getComponent().getDescriptor().getName())) {
          try {
            connector.unregisterListener(rec.getComponent(), rec.getEndpoint());
          } catch (Exception e) {
            throw new BradatoException(PlatformError.MULE_EXCEPTION, e, "Could not remove receiver %s", rec.getUri());
          }
        }
      }
    }
  }

  /**
   * Tells the components of a workflow that need to know that all their local instances run.
   */
  public static void triggerAllStarted(Configuration cfg, String workflowName) throws BradatoException {
    for (AieSedaComponent stage : stagesOf(workflowName)) {
      MuleUtils.triggerAllStarted(MuleUtils.getInstances(stage.getName()));
    }
  }

  /**
   * Calls {@code afterAieStarted} on the component instances of a workflow's stage, or of all its
   * stages when no component is named.
   */
  public static void triggerAieStartedBean(Configuration cfg, String workflowName, String componentName) throws BradatoException {
    for (AieSedaComponent stage : stagesOf(workflowName)) {
      // With a component name, only the stage with the qualified name workflow plus component is
      // triggered.
      if (componentName == null || stage.getName().equals(Workflow.qualifiedName(workflowName, componentName))) {
        MuleUtils.triggerAieStarted(MuleUtils.getInstances(stage.getName()));
      }
    }
  }

  /**
   * Replaces the component of a workflow's stage: the old stage is removed and a stage made of the new
   * component, which the palette then holds under its name, takes its place in the workflow.
   */
  public static void replace(Configuration cfg, String workflowName, String oldComponentName, Component newComponent,
      StageType newStageType) throws BradatoException {
    Workflow wf = cfg.getWorkflow(workflowName);
    if (wf == null) {
      throw new BradatoException(ConfigurationError.WORKFLOW_DOES_NOT_EXIST, "Workflow %s does not exist", workflowName);
    }
    ConfigurationReference old = wf.get(oldComponentName);
    if (old == null) {
      throw new BradatoException(ConfigurationError.COMPONENT_DOES_NOT_EXIST, "Workflow %s does not contain component %s",
          workflowName, oldComponentName);
    }
    String oldStage = wf.getQualifiedName(old);
    UMOComponent stage = MuleManager.getInstance().getModel().getComponent(oldStage);
    // The old stage may not run on this node; its beans are forgotten either way.
    if (stage != null) {
      try {
        MuleManager.getInstance().getModel().unregisterComponent(stage.getDescriptor());
      } catch (UMOException e) {
        throw new BradatoException(PlatformError.MULE_EXCEPTION, e, "Could not remove stage %s", oldStage);
      }
      MuleUtils.forgetInstances(oldStage);
    }
    MuleUtils.forgetBeans(cfg, oldStage);
    ConfigurationReference replacement = new ConfigurationReference(newComponent.getName(), newStageType);
    // The replacement keeps the old reference's place, and its index tells registerStage where the
    // new stage goes.
    wf.replace(old, replacement);
    cfg.getComponentPalette().put(newComponent.getName(), newComponent, true);
    MuleUtils.registerStage(cfg, wf, wf.getReferences().indexOf(replacement));
    // Runs after the new stage is registered, and drops the receivers still bound to the removed
    // stage.
    removeUnassociatedEndpoints();
  }

  // -------------------------------------------------------------------------------------------

  /** @return the stages of the workflow that the bus runs */
  static List<AieSedaComponent> stagesOf(String workflowName) {
    List<AieSedaComponent> res = new ArrayList<AieSedaComponent>();
    if (!MuleManager.isInstanciated() || MuleManager.getInstance().getModel() == null) {
      return res;
    }
    // The separator keeps a workflow from matching others whose names merely begin with its name.
    String prefix = workflowName + Workflow.QUALIFIED_NAME_SEPARATOR;
    UMOModel model = MuleManager.getInstance().getModel();
    for (java.util.Iterator<?> it = model.getComponentNames(); it.hasNext();) {
      String name = (String) it.next();
      // Only stages of this bus type are returned; other components with the prefix are skipped.
      if (name.startsWith(prefix) && model.getComponent(name) instanceof AieSedaComponent) {
        res.add((AieSedaComponent) model.getComponent(name));
      }
    }
    return res;
  }

  private static List<BradatoMessageReceiver<?, ?>> receiversOf(AieSedaComponent stage) {
    List<BradatoMessageReceiver<?, ?>> res = new ArrayList<BradatoMessageReceiver<?, ?>>();
    for (Object o : MuleManager.getInstance().getConnectors().values()) {
      if (!(o instanceof BradatoConnector)) {
        continue;
      }
      for (Object r : ((BradatoConnector<?, ?>) o).getReceivers().values()) {
        // Receivers are matched to the stage by identity.
        if (r instanceof BradatoMessageReceiver && ((BradatoMessageReceiver<?, ?>) r).getComponent() == stage) {
          res.add((BradatoMessageReceiver<?, ?>) r);
        }
      }
    }
    return res;
  }

  /** @return the stages of other workflows that call the workflow as a subflow */
  private static List<AieSedaComponent> callersOf(Collection<Workflow> workflows, String workflowName) {
    List<AieSedaComponent> res = new ArrayList<AieSedaComponent>();
    for (Workflow wf : workflows) {
      if (wf.getName().equals(workflowName)) {
        continue;
      }
      for (ConfigurationReference ref : wf.getReferences()) {
        // Only subflow stages count here, unlike callsWorkflow, which also checks templates.
        if (ref.getType() == StageType.SUBFLOW && ref.getName().equals(workflowName)) {
          UMOComponent c = MuleManager.getInstance().getModel().getComponent(wf.getQualifiedName(ref));
          if (c instanceof AieSedaComponent) {
            res.add((AieSedaComponent) c);
          }
        }
      }
    }
    return res;
  }

  private static boolean callsWorkflow(Configuration cfg, ConfigurationReference ref, String workflowName) {
    if (ref.getType() == StageType.SUBFLOW) {
      return ref.getName().equals(workflowName);
    }
    Component cc = cfg.getTemplate(ref.getName());
    return cc != null && workflowName.equals(cc.getProperty("subflow"));
  }

  private static void pause(AieSedaComponent stage) throws BradatoException {
    try {
      // Pausing a stage that is already paused is skipped, so repeated calls do no harm.
      if (!stage.isPaused()) {
        stage.pause();
      }
    } catch (UMOException e) {
      throw new BradatoException(PlatformError.MULE_EXCEPTION, e, "Could not pause stage %s", stage.getName());
    }
  }

  private static void resume(AieSedaComponent stage) throws BradatoException {
    try {
      if (stage.isPaused()) {
        stage.resume();
      }
      // Receiver threads are restarted even when the stage was not paused.
      for (BradatoMessageReceiver<?, ?> rec : receiversOf(stage)) {
        rec.startReceiverThreadsIfNecessary();
      }
    } catch (UMOException e) {
      throw new BradatoException(PlatformError.MULE_EXCEPTION, e, "Could not resume stage %s", stage.getName());
    }
  }
}
