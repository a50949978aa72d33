package com.bradato.app.config.feature.postprocessor;

import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.NodeSetDifference;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.feature.ConfigurationModifier;
import com.bradato.app.config.feature.DependentModifier;
import com.bradato.app.config.feature.FeatureUtils;
import com.bradato.app.config.global.AbstractLocation;
import com.bradato.app.config.global.ConfigurationFactory;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.global.WorkflowLocation;
import com.bradato.configuration.features.base.SystemFeature;
import com.bradato.platform.transformer.WorkflowQueueMap;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.WorkflowQueue;

import java.util.List;

/**
 * Finds WorkflowQueue objects in the configuration, and ensures embedded
 * workflow names point to the right workflow.
 */
public class WorkflowQueueMapReplacingFeature extends OptimizeLocalSubflows
                                              implements DependentModifier {

  @Override
  public List<Class<? extends ConfigurationModifier<?>>> getDependencies() {
    return FeatureUtils.getDependencyList(
        // Finds subflows and sets them for OPTIMIZED; we must set splitters only for OPTIMIZED
        // locations, and we set that material so we must be AFTER that one
        OptimizeLocalSubflows.class,
        // Routing maps must be converted to workflow maps first.
        ConvertRoutingMapToWorkflowMap.class);
  }

  @Override
  public void setRealizedDependencies(final SystemFeature model,
      @SuppressWarnings("rawtypes") final List realizedDeps) {
    // do nothing
  }

  /**
   * Queues are fixed up first, and then super.modify runs the subflow propagation.
   */
  @Override
  public void modify(final Configuration cfg, final Node currentNode) throws BradatoException {
    for (Component comp: cfg.getComponentPalette()) {

      // skip if no properties, doesn't reference anything
      if (comp.getProperties() == null) continue;

      WorkflowQueueMap wfqMap = ConfigurationFactory.findWorkflowQueueMap(cfg,comp);
      if (wfqMap == null) continue;
      for (WorkflowQueue wfq: wfqMap.values()) {
        handleWorkflowQueue(cfg, comp, wfq);
      }
      // The default branch is handled only when it is set, since values() does not include it.
      if (wfqMap.getDefaultBranch() != null) {
        handleWorkflowQueue(cfg, comp, wfqMap.getDefaultWorkflowQueue());
      }
    }
    super.modify(cfg, currentNode);
  }

  protected void handleWorkflowQueue(final Configuration cfg, final Component splitterComponent,
      final WorkflowQueue wfq) throws BradatoException {
    // Walk all workflows, find component in that workflow.
    for (Workflow wf: cfg.getWorkflows()) {
      // The scan looks only for whether the splitter is present; a workflow without it is skipped.
      boolean hasComponent = false;
      for (ConfigurationReference ref: wf.getReferences()) {
        if (ref.getName().equals(splitterComponent.getName())) {
          hasComponent = true;
        }
      }
      if (!hasComponent) continue;

      // If found, make sure workflow name in endpoint in queue is in same workflow
      // get current workflow location, match with pointed-to workflow
      WorkflowLocation srcLoc = cfg.getDefaultedWorkflowLocation(wf.getName(), wf.getWorkflowUse());
      WorkflowLocation dstLoc = cfg.getDefaultedWorkflowLocation(wfq.getFirst(), wf.getWorkflowUse());

      NodeSetDifference diff = NodeSetDifference.diff(srcLoc.getNodeSet(), dstLoc.getNodeSet());
      // A changeable destination is moved onto the source's nodeset, and the two then count as
      // local. Only fixed locations on different nodesets fall through to the remote branch.
      if (diff != NodeSetDifference.Identical && !dstLoc.getSource().shouldPreventChange()) {
        // location may be changed: move the destination onto the source nodeset
        dstLoc.setNodeSet(srcLoc.getNodeSet());
        dstLoc.setSchemeName(srcLoc.getSchemeName());
        dstLoc.setSource(AbstractLocation.Source.Optimized);
        // a defaulted location is not in the topology yet; the move only holds once it is
        if (cfg.getTopology().getWorkflowLocation(dstLoc.getWorkflowName()) == null) {
          cfg.getTopology().addWorkflowLocation(dstLoc);
        }
        diff = NodeSetDifference.Identical;
      }
      log.trace("NodeSet difference between [%s] and [%s] is %s",
          srcLoc, dstLoc, diff);

      String qualifiedName = wf.getQualifiedName(wf.get(splitterComponent.getName()));
      if (diff == NodeSetDifference.Identical) {
        log.trace("Found same nodeset for [%s] to [%s]",
            splitterComponent.getName(), dstLoc.getWorkflowName());
      } else {
        // A remote queue points at a proxy workflow on the source nodeset. The proxy has a single
        // subflow call to the real destination, so the cross-node hop happens through that
        // subflow.
        wfq.setRemote(true);

        String tmpWfName = String.format("splitterProxy-%s-%s-to-%s",
                wf.getName(), splitterComponent.getName(), dstLoc.getWorkflowName());
        // The proxy is reused when it already exists, so a repeat call adds no second proxy or
        // subflow.
        Workflow tmpWf = cfg.getWorkflow(tmpWfName);

        if (tmpWf == null) {
          // create workflow
          tmpWf = cfg.addWorkflow(tmpWfName,wf.getWorkflowUse());
          WorkflowLocation tmpWfLoc = new WorkflowLocation(tmpWfName,
              srcLoc.getSchemeName(), srcLoc.getNodeSet());
          cfg.getTopology().addWorkflowLocation(tmpWfLoc);
          tmpWf.setGenerated(true);
          tmpWf.setDescription("Workflow generated to distribute split contents from "+qualifiedName);

          //Add a subflow component to this workflow with endpoint name
          ConfigurationReference sf = tmpWf.add(wfq.getFirst(), StageType.SUBFLOW);
          sf.setGenerated(true);
          sf.setDescription("Subflow generated to distribute split contents from "+qualifiedName);
          log.trace("Added workflow %s on nodeset %s and subflow call %s for %s",
              tmpWfName, srcLoc.getNodeSet().getName(), sf.getName(), qualifiedName);
        }

        // In the queue, replace the endpoint name with a pointer
        // to the proxy workflow
        wfq.removeFirst();
        wfq.prepend(tmpWfName);
      }
    }
  }
}
