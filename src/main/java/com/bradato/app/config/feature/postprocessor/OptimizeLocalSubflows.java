package com.bradato.app.config.feature.postprocessor;

import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.feature.NonModeledConfigurationModifier;
import com.bradato.app.config.global.AbstractLocation;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.global.Topology;
import com.bradato.app.config.global.WorkflowLocation;
import com.bradato.sdk.BradatoException;
import com.bradato.util.BradatoLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * Optimize subflows that are running locally.  Perform additional postprocessing on subworkflows running
 * locally on the same node as the calling workflow.
 * 
 */
public class OptimizeLocalSubflows extends NonModeledConfigurationModifier {

  /**
   * Only workflows whose own location is generated or configured seed the walk, and subflows
   * reached from them inherit that location.
   */
  @Override
  public void modify(final Configuration cfg, final Node currentNode) throws BradatoException {
    Topology topo = cfg.getTopology();
    for (Workflow wf: cfg.getWorkflows()) {
      WorkflowLocation srcLoc = topo.getWorkflowLocation(wf.getName());
      if (srcLoc != null && srcLoc.getSource().shouldPreventChange()) {
        // Parent workflow location is generated or configured; propagate it to its subflows.
        processWorkflow(cfg, wf, srcLoc);
      }
    }

  }

  protected void processWorkflow(Configuration cfg, Workflow wf, WorkflowLocation srcLoc) {
    processWorkflow(cfg, wf, srcLoc, new HashSet<String>());
  }

  private void processWorkflow(Configuration cfg, Workflow wf, WorkflowLocation srcLoc, Set<String> visited) {
    // Walk down the workflow and move every subflow it calls onto the parent's location
    for (ConfigurationReference ref: wf.getReferences()) {
      if (ref.getType() == StageType.SUBFLOW) {
        final String destWorkflowName = ref.getName();
        WorkflowLocation dstLoc = cfg.getTopology().getWorkflowLocation(destWorkflowName);
        // A subflow with a generated or configured location keeps it, and its own subflows are not
        // visited from here.
        if (dstLoc != null && dstLoc.getSource().shouldPreventChange()) {
          // we don't touch generated or configured locations.
          continue;
        } else if (dstLoc == null) {
          // A subflow with no location gets a new entry in the topology so it can be placed with
          // its caller.
          dstLoc = new WorkflowLocation();
          dstLoc.setName(destWorkflowName);
          cfg.getTopology().addWorkflowLocation(dstLoc);
        }

        if (!visited.add(destWorkflowName)) {
          continue;
        }

        // Put this subflow on the same nodeset as the parent.
        BradatoLogger.getLogger(OptimizeLocalSubflows.class).debug(
            "Workflow [%s] is now running on nodeset [%s] because workflow [%s] called it in a subflow",
            destWorkflowName, srcLoc.getNodeSet().getName(), srcLoc.getWorkflowName());

        dstLoc.setNodeSet(srcLoc.getNodeSet());
        dstLoc.setSchemeName(srcLoc.getSchemeName());
        // Marking the location Optimized lets a later walk from another parent overwrite it, since
        // only generated or configured sources prevent change.
        dstLoc.setSource(AbstractLocation.Source.Optimized);

        // -- Recurse to handle subflows inside the subflow
        Workflow destWf = cfg.getWorkflow(destWorkflowName);
        // A subflow reference with no matching workflow is a configuration error and stops the
        // whole pass.
        if (destWf == null) {
          throw new IllegalArgumentException(String.format("Subflow [%s] referenced by workflow [%s] does not exist", destWorkflowName, wf.getName()));
        }
        // The original srcLoc is passed down, so every nested subflow lands on the top caller's
        // nodeset and scheme. Each subflow is visited once per walk, so cycles end.
        processWorkflow(cfg, destWf, srcLoc, visited);
      }
    }

  }
}
