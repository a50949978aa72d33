package com.bradato.app.config.feature.postprocessor;

import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.ConfigurationUtils;
import com.bradato.app.config.NodeSetDifference;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.feature.ConfigurationModifier;
import com.bradato.app.config.feature.DependentModifier;
import com.bradato.app.config.feature.FeatureUtils;
import com.bradato.app.config.feature.NonModeledConfigurationModifier;
import com.bradato.app.config.global.AmendWorkflowQueue;
import com.bradato.app.config.global.Distribute;
import com.bradato.app.config.global.Join;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.global.Topology;
import com.bradato.app.config.global.WorkflowDistributionScheme;
import com.bradato.app.config.global.WorkflowLocation;
import com.bradato.configuration.features.base.SystemFeature;
import com.bradato.mule.CallSubflowSynchronously;
import com.bradato.platform.transformer.PassThru;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.property.ContainerProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.context.ApplicationContext;

/**
 * Rewrites subflow references in every workflow into local calls or cross-node distribution
 * stages, depending on where the subflow is deployed.
 */
public class HandleMultinodeDispatch extends NonModeledConfigurationModifier implements DependentModifier {

  @Override
  public void modify(Configuration cfg, Node currentNode) throws BradatoException {
    // iterate over the workflows in the configuration
    List<Workflow> tmp = new ArrayList<>(cfg.getWorkflows());
    for (Workflow wf : tmp) {
      handleMultinodeDistribution(wf, cfg.getApplicationContext(), cfg, currentNode.getName());
    }
  }

  /**
   * Replaces the subflow references of a workflow according to where the subflow is deployed relative to the
   * workflow.  A subflow on the identical node set is replaced with a synchronous local call.  A subflow in the
   * middle of the line is replaced with an amender, a distributor and a joiner so that messages return to this
   * workflow.  A subflow at the end of the line is replaced with a distributor.
   *
   * @param wf the workflow whose subflow references are replaced
   * @param context the application context
   * @param cfg the configuration
   * @param curNodeName the name of the current node
   *
   * @throws BradatoException if the current node is not in the topology or a subflow cannot be handled
   */
  public void handleMultinodeDistribution(Workflow wf, ApplicationContext context, Configuration cfg,
      String curNodeName) throws BradatoException {
    Topology topology = cfg.getTopology();
    WorkflowLocation srcLoc = cfg.getDefaultedWorkflowLocation(wf.getName(), wf.getWorkflowUse());
    Node curNode  = topology.getNode(curNodeName);
    // The current node must be in the topology, since joiner and distributor URIs are built from
    // it.
    if (curNode == null) {
      throw new BradatoException(ConfigurationError.NODE_DOES_NOT_EXIST,"Node name %s is not present in the global configuration.  Available nodes %s", curNodeName, topology.getNodes());
    }
    // iterate over references in the workflow
    for (int i = 0; i < wf.getReferences().size(); i++) {
      ConfigurationReference ref = wf.getReferences().get(i);

      // if it's a subflow
      if (ref.getType() == StageType.SUBFLOW) {
        // The subflow location is looked up using the parent workflow's use, not a use of its own.
        WorkflowLocation dstLoc = cfg.getDefaultedWorkflowLocation(ref.getName(), wf.getWorkflowUse());
        NodeSetDifference diff = NodeSetDifference.diff(srcLoc.getNodeSet(), dstLoc.getNodeSet());
        if (log.isTraceEnabled()) {
          log.trace("expanding subflow %s, srcLoc: %s, dstLoc: %s, scheme diff: %s", ref.getName(), srcLoc.getNodeSet().getName(), dstLoc.getNodeSet().getName(), diff);
        }

        if (diff == NodeSetDifference.Identical) {
          // same node set: replace it with a synchronous local subflow call
          replaceWithLocalTransfer(cfg, wf, ref);
        } else if (!workflowIsEndOfLine(cfg, wf, ref)) {
          // advance i past the inserted stages
          i = replaceIntermediateSubflow(cfg, wf, ref, dstLoc, curNode);
        } else {
          // end of line: replace it with a distributor
          replaceEndOfLineSubflow(cfg, wf, ref, srcLoc, dstLoc, curNode);
        }
      }
    }
  }

  /**
   * Replaces an intermediate subflow reference with an amender, a distributor and a joiner.
   *
   * @param cfg
   * @param wf
   * @param subref
   * @param subLoc
   * @param curNode
   * @return the insertion position of the joiner, used to skip the inserted stages
   * @throws BradatoException
   */
  private int replaceIntermediateSubflow(Configuration cfg, Workflow wf, ConfigurationReference subref,
      WorkflowLocation subLoc, Node curNode) throws BradatoException {
  
    ApplicationContext context = cfg.getApplicationContext();
    WorkflowDistributionScheme distScheme = ConfigurationUtils.getWorkflowDistributionScheme(context, subLoc);

    String distributionSchemeName = subLoc.getSchemeName();
    String targetName = subref.getName();
    // The position keeps the generated names unique when one workflow calls the same subflow more
    // than once, e.g. "wf-amend-for-sub-2".
    int targetPos  = wf.getReferences().indexOf(subref);

    // A) replace the subflow reference with an amender that marks messages to return to this workflow
    String amenderName = String.format("%s-amend-for-%s-%d", wf.getName(), targetName, targetPos);
    Component amender = new Component(amenderName, AmendWorkflowQueue.class.getName());
    amender.setDescription("marks message so that it returns to this workflow after subflow " + targetName +
        " completes.");
    amender.setSourceUri(subref.getSourceUri());

    // The amender is added to the palette before its reference replaces the subflow, so the new
    // reference always points to an existing component.
    cfg.getComponentPalette().put(amenderName, amender, false);
    ConfigurationReference amenderRef = new ConfigurationReference(amenderName, StageType.STAGE);
    wf.replace(subref, amenderRef);

    // B) create a distributor stage and insert it after the amender.
    ConfigurationReference distributorRef = createDistributor(cfg, wf, targetName, targetPos, subLoc, null, curNode);
    
    // The final order is amender, distributor, joiner, placed where the subflow was.
    wf.insertAfter(amenderRef, distributorRef);

    // C) create a joiner that receives messages back from the subflow
    ConfigurationReference joinerRef = createJoiner(cfg, wf, subLoc, curNode, targetPos);
    int res = wf.insertAfter(distributorRef, joinerRef);

    // D) point the amender at the joiner's uri
    String joinerUri = distScheme.getJoinerSendUri(wf, joinerRef.getName(), curNode);
    // The joiner URI is known only after the joiner exists, so the amender gets it last.
    amender.setProperty("prependUri", joinerUri);

    if (log.isTraceEnabled()) {
      log.trace("  replaced intermediate subflow %s with %s -> %s[%s] -> %s (joined back to via %s)", subref.getName(), amender.getName(), distributorRef.getName(), distributionSchemeName, joinerRef.getName(), joinerUri);
    }
    return res;
  }

  /**
   * Create an instance of the Join component that receives messages back from the target workflow.
   *
   * @param cfg
   * @param wf
   * @return reference to the joiner stage
   */
  private ConfigurationReference createJoiner(Configuration cfg, Workflow wf, WorkflowLocation destLoc, Node curNode,
      int targetId) throws BradatoException {

    ApplicationContext context = cfg.getApplicationContext();
    String distributionSchemeName = destLoc.getSchemeName();
    String targetName = destLoc.getWorkflowName();
    // A name such as "wf-join-from-sub-2" matches the amender and distributor built from the same
    // position.
    String joinerName = String.format("%s-join-from-%s-%d", wf.getName(), targetName, targetId);
    Component joiner = cfg.addTemplate(joinerName, Join.class);
    joiner.setDescription(String.format("Receives messages back from %s", targetName));
    joiner.addProperty(new ContainerProperty("scheme", distributionSchemeName));
    joiner.setProperty("workflow", targetName);

    // calculate the receiving URI
    WorkflowDistributionScheme scheme = ConfigurationUtils.getWorkflowDistributionScheme(context, destLoc);
    // The joiner listens on the URI the scheme gives for this workflow and node; the amender sends
    // to it through getJoinerSendUri.
    joiner.addInputUri(scheme.getJoinerReceiveUri(wf, joinerName, curNode));

    return new ConfigurationReference(joinerName, StageType.STAGE);
  }

  /*
   * create a component to distribute the message to the appropriate workflow and configure the stage as necessary.
   */
  private ConfigurationReference createDistributor(Configuration cfg, Workflow wf, String targetName, int targetPos,
      WorkflowLocation targetLoc, WorkflowLocation joinLoc, Node curNode) throws BradatoException {

    String distributionSchemeName = targetLoc.getSchemeName();
    ApplicationContext context = cfg.getApplicationContext();

    String distributorName = String.format("%s-distribute-to-%s-%d", wf.getName(), targetName, targetPos);
    // A distributor with this name is built only once; a later call reuses it and does not add the
    // target workflow's input URI a second time.
    if (cfg.getTemplate(distributorName) == null) {
      Component distributor = cfg.addTemplate(distributorName, Distribute.class);
      distributor.addProperty(new ContainerProperty("scheme", distributionSchemeName));
      distributor.setProperty("workflow", targetName);
      distributor.setDescription(String.format("distributes messages to %s using scheme %s", targetName, distributionSchemeName));

      // the distributor has no output of its own
      distributor.setHasOutput(false);
      
      WorkflowDistributionScheme scheme = ConfigurationUtils.getWorkflowDistributionScheme(context, targetLoc);
  
      // add the distributor's receiving uri to the target workflow
      Workflow targetWf = cfg.getWorkflow(targetName);

      // An empty target workflow gets a PassThru stage, because the receive URI is tied to the
      // first stage and the get(0) below would fail without it.
      if (targetWf.getReferences().size() == 0) {
        // an empty workflow has no first stage to receive on, so add a pass thru stage
        Component comp = ConfigurationUtils.addStage(cfg, targetWf, targetName + "-passThru", PassThru.class);
        comp.setDescription("PassThru component added to support distribution.  If this stage is present it means a workflow was empty at the time when a distribution scheme was applied and is likley represents a configuration problem.");
      }

      ConfigurationReference firstRef = targetWf.getReferences().get(0);

      String inputUri =  scheme.getDistributorReceiveUri(targetWf, firstRef.getName(), curNode);
      // The target workflow must accept messages from the distributor, so its receive URI is added
      // to that workflow.
      targetWf.addInputUri(inputUri);
    }

    return new ConfigurationReference(distributorName, StageType.STAGE);
  }

  private void replaceEndOfLineSubflow(Configuration cfg, Workflow wf, ConfigurationReference subref,
      WorkflowLocation srcLoc, WorkflowLocation dstLoc, Node curNode) throws BradatoException {

    // Identical node sets are handled before this is called; any difference not listed here is
    // reported as a code error.
    NodeSetDifference diff = NodeSetDifference.diff(srcLoc.getNodeSet(),dstLoc.getNodeSet());
    switch(diff) {
      case OneToOne:
      case OneToMany:
      case ManyToMany:
      case ManyToSame:
      case ManyToOne:
        ConfigurationReference distributorRef = createDistributor(cfg, wf, subref.getName(), wf.getReferences().indexOf(subref), dstLoc, null, curNode);
        // At the end of the line nothing comes back, so the distributor alone replaces the
        // subflow, with no amender or joiner.
        wf.replace(subref, distributorRef);
        if (log.isTraceEnabled()) {
          log.trace("  handling diff %s by replacing subflow %s with distribution stage %s", diff, subref.getName(), distributorRef.getName());
        }
        return;
      default: {
        throw new BradatoException(PlatformError.CODE_ERROR, "replaceEndOfLineSubflow cannot handle %s differences between nodeset %s and %s.", diff, srcLoc.getNodeSet().getName(), dstLoc.getNodeSet().getName());
      }
    }
  }

  /**
   * Determine if the subflow reference is at the end of the line.
   * 
   * The reference must be the last reference of its workflow, and every subflow reference to that workflow from
   * other workflows (or the stage that already replaced it) must itself be at the end of the line.
   */
  private boolean workflowIsEndOfLine(Configuration cfg, Workflow eolWf, ConfigurationReference subref) {
    return workflowIsEndOfLine(cfg, eolWf, subref, new HashSet<>());
  }

  private boolean workflowIsEndOfLine(Configuration cfg, Workflow eolWf, ConfigurationReference subref,
      Set<String> visited) {
    // not the last reference of the workflow
    int idx = eolWf.getReferences().indexOf(subref);
    // A reference before the last one has stages after it, so the message must come back and this
    // is not end of line.
    if (idx < eolWf.getReferences().size() - 1) {
      return false;
    }

    // callers of a workflow already being checked are not checked again
    if (!visited.add(eolWf.getName())) {
      return true;
    }

    // check every subflow reference to this workflow
    ArrayList<Workflow> wfs = cfg.getWorkflows();
    for (int i = 0; i < wfs.size(); i++) {
      Workflow wf = wfs.get(i);
      for (int j = 0; j < wf.getReferences().size(); j++) {
        ConfigurationReference ssref = wf.getReferences().get(j);
        // a caller processed earlier no longer has the subflow reference, but the call or distributor stage
        // that replaced it
        Component stage = cfg.getTemplate(ssref.getName());
        boolean replaced = ssref.getType() != StageType.SUBFLOW && stage != null
            && (CallSubflowSynchronously.class.getName().equals(stage.getImplementingClassName())
                && eolWf.getName().equals(stage.getProperty(CallSubflowSynchronously.SUBFLOW_PROP))
              || Distribute.class.getName().equals(stage.getImplementingClassName())
                && eolWf.getName().equals(stage.getProperty(Distribute.PROP_WORKFLOW)));
        if (ssref.getType() == StageType.SUBFLOW && ssref.getName().equals(eolWf.getName()) || replaced) {
          // This recurses through every workflow that calls eolWf as a subflow; callers that call
          // each other in a cycle are checked only once.
          if (!workflowIsEndOfLine(cfg, wf, ssref, visited)) {
            return false;
          }
        }
      }
    }

    // no references were found for eolWf or all containing workflows are themselves eol, returning true.
    return true;
  }

  /**
   * Replace the subflow reference with a stage that calls the subflow synchronously.
   *
   * @param cfg
   * @param wf
   * @param subref
   * @throws BradatoException
   */
  public void replaceWithLocalTransfer(Configuration cfg, Workflow wf, ConfigurationReference subref)
      throws BradatoException {
    Workflow subflow = cfg.getWorkflow(subref.getName());
    if (subflow == null) {
      throw new BradatoException(ConfigurationError.WORKFLOW_DOES_NOT_EXIST,
          "Subflow [%s] referenced by workflow [%s] does not exist", subref.getName(), wf.getName());
    }

    String subname = "subflow-" + subref.getName();
    // One call stage per subflow name is shared by all workflows that call it.
    if (cfg.getTemplate(subname) == null) {
      Component transferStage = cfg.addTemplate(subname, CallSubflowSynchronously.class);
      transferStage.setDescription(subflow.getDescription());
      transferStage.setSourceUri(subflow.getSourceUri());
      transferStage.setProperty("subflow", subref.getName());
    }
    // A disabled subflow fails only after the shared template has been added.
    if (!subflow.isEnabled()) {
      throw new BradatoException(ConfigurationError.DEPRECATED_CONFIGURATION, "Subflows cannot be disabled");
    }

    if (log.isTraceEnabled()) {
      log.trace("  replaced subflow %s with transfer stage %s", subflow.getName(), subname);
    }
    wf.replace(subref, new ConfigurationReference(subname, StageType.STAGE));
  }
  
  @Override
  public List<Class<? extends ConfigurationModifier<?>>> getDependencies() {
    // Runs after WorkflowQueueMapReplacingFeature.
    return FeatureUtils.getDependencyList(WorkflowQueueMapReplacingFeature.class);
  }

  @Override
  public void setRealizedDependencies(SystemFeature model, List realizedDeps) {}
}
