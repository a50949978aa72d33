/*
 * Command that removes a workflow from the runtime configuration, first pausing its endpoints and
 * removing its model when one is running; its inverse adds the workflow back.
 */
package com.bradato.platform.dynamic;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.Workflow;
import com.bradato.mule.MuleDynamicModifier;
import com.bradato.sdk.BradatoException;

/**
 * The Class RemoveWorkflowCommand.
 */
public class RemoveWorkflowCommand implements ConfigurationCommand {

  /** The workflow. */
  private final Workflow workflow;

  /**
   * Instantiates a new removes the workflow command.
   * 
   * @param workflow
   *          the workflow
   */
  public RemoveWorkflowCommand(Workflow workflow) {
    this.workflow = workflow;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bradato.platform.dynamic.ConfigurationCommand#invert()
   */
  @Override
  public ConfigurationCommand invert() throws BradatoException {
    return new AddWorkflowCommand(workflow);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bradato.platform.dynamic.ConfigurationCommand#encodeLocalUris()
   */
  @Override
  public void encodeLocalUris() {
    // Encoding and localize act on the stored workflow object, which the inverse command is built
    // from as well.
    ConfigurationCommandUtils.encodeWorkflowUris(workflow);
  }
  
  @Override
  public void localize() {
    ConfigurationCommandUtils.decodeWorkflowUris(workflow);
  }

  @Override
  public void execute(Configuration sourceCfg, Configuration runtimeCfg) throws BradatoException {
    if (MuleDynamicModifier.isMuleModelRunning(workflow.getName())) {
      // Pausing endpoints comes before removal of the running model.
      MuleDynamicModifier.pauseWorkflowEndpoints(runtimeCfg.getWorkflows(), workflow);
      MuleDynamicModifier.remove(runtimeCfg, workflow.getName());
    }
    // Runs whether or not a model was running, so a workflow that was never started is still
    // dropped from the configuration.
    runtimeCfg.removeWorkflow(workflow.getName()); 
  }

}
