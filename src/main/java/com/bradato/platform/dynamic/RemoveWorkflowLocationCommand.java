/*
 * Command that removes a workflow's location entry from the runtime topology, keyed by workflow
 * name; its inverse adds the same location back.
 */
package com.bradato.platform.dynamic;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.WorkflowLocation;
import com.bradato.sdk.BradatoException;

public class RemoveWorkflowLocationCommand implements ConfigurationCommand {

    private final WorkflowLocation location;
    
    public RemoveWorkflowLocationCommand(WorkflowLocation location) {
        this.location = location;
    }

    @Override
    public ConfigurationCommand invert() throws BradatoException {
        return new AddWorkflowLocationCommand(location);
    }

    @Override
    public void encodeLocalUris() {
    }
    
    @Override
    public void localize() {
    }

    @Override
    public void execute(Configuration sourceCfg, Configuration runtimeCfg) throws BradatoException {
        // Only the workflow name identifies the entry; the source configuration is not consulted.
        runtimeCfg.getTopology().removeWorkflowLocation(location.getWorkflowName());
    }

}
