package com.bradato.platform.dynamic;

import com.bradato.app.config.Configuration;
import com.bradato.mule.MuleDynamicModifier;
import com.bradato.sdk.BradatoException;

/**
 * Checks whether a workflow may be removed. Its inverse resumes the workflow's components.
 */
public class CheckWorkflowRemoveAllowedCommand implements ConfigurationCommand {

  private final String workflowName;
  
  /**
   * Constructs a new instance of the command.
   * @param workflowName the name of the workflow to check
   */
  public CheckWorkflowRemoveAllowedCommand(String workflowName) {
    this.workflowName = workflowName;
  }

  @Override
  public ConfigurationCommand invert() throws BradatoException {
    // Undoing the check resumes the workflow's components, as the check step may have left them
    // paused.
    return new ResumeWorkflowComponents(workflowName);
  }

  @Override
  public void execute(Configuration sourceCfg, Configuration runtimeCfg) throws BradatoException {
    // Throws if removal is not allowed. The check itself changes nothing.
    MuleDynamicModifier.checkRemoveAllowed(runtimeCfg, workflowName);
  }

  @Override
  public void encodeLocalUris() {
  }

  @Override
  public void localize() {
  }
}
