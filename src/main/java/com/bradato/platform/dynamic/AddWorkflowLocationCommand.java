/*
 * Configuration command that adds one workflow location to the runtime topology and inverts to
 * removing that same location. The location's URIs are not rewritten, so encoding and localizing
 * are no-ops.
 */
package com.bradato.platform.dynamic;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.WorkflowLocation;
import com.bradato.sdk.BradatoException;

public class AddWorkflowLocationCommand implements ConfigurationCommand {
  
  private final WorkflowLocation location;

  public AddWorkflowLocationCommand(WorkflowLocation location) {
    this.location = location;
  }
  
  @Override
  public ConfigurationCommand invert() throws BradatoException {
    return new RemoveWorkflowLocationCommand(location);
  }

  @Override
  public void encodeLocalUris() {
  }

  @Override
  public void localize() {
  }

  @Override
  public void execute(Configuration sourceCfg, Configuration runtimeCfg) throws BradatoException {
    runtimeCfg.getTopology().addWorkflowLocation(location);
  }

}
