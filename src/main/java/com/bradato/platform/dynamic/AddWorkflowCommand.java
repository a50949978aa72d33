package com.bradato.platform.dynamic;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.Workflow;
import com.bradato.mule.MuleDynamicModifier;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;

/**
 * Add a workflow to the configuration
 */
public class AddWorkflowCommand implements ConfigurationCommand {
  private final Workflow workflow;
  
  /**
   * Constructs the command.
   * @param workflow workflow to add
   */
  public AddWorkflowCommand(Workflow workflow) {
    this.workflow = workflow;
  }


  @Override
  public ConfigurationCommand invert() throws BradatoException {
    return new RemoveWorkflowCommand(workflow);
  }

  
  /**
   * Return the defined workflow.
   * @return the workflow to be added to a configuration.
   */
  public Workflow getWorkflow() {
    return workflow;
  }


  @Override
  public void encodeLocalUris() {
    ConfigurationCommandUtils.encodeWorkflowUris(workflow);
  }

  @Override
  public void localize() {
    ConfigurationCommandUtils.decodeWorkflowUris(workflow);
  }

  @Override
  public void execute(Configuration sourceCfg, Configuration runtimeCfg) throws BradatoException {
    BradatoException err = null;
    try {
      // Order matters: register in the configuration, build the runtime flow, then resume subflows
      // that depend on it.
      runtimeCfg.addWorkflow(workflow);
      MuleDynamicModifier.add(runtimeCfg, workflow);
      MuleDynamicModifier.resumeSubflows(runtimeCfg.getWorkflows(), workflow);
    } catch (BradatoException ex) {
      err = ex;
      // remove new workflow if failure was something other than a lifecycle error.
      if (err.getErrorCode() != PlatformError.LIFECYCLE_ERROR) {
        // On a lifecycle error the workflow stays registered, and the original exception is
        // rethrown in either case.
        runtimeCfg.removeWorkflow(workflow.getName());
      }
    }
    if (err != null) {
      throw err;
    }
  }

}
