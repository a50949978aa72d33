/*
 * Command that pauses the components of one named workflow in the runtime, delegating the work to
 * MuleDynamicModifier; its inverse resumes them.
 */
package com.bradato.platform.dynamic;

import com.bradato.app.config.Configuration;
import com.bradato.mule.MuleDynamicModifier;
import com.bradato.sdk.BradatoException;

/**
 * The Class PauseWorkflowComponents.
 */
public class PauseWorkflowComponents implements ConfigurationCommand {

    /**
     * Name of the workflow to pause; the inverse command reuses it so pause and resume address the
     * same workflow.
     */
    private final String workflowName;
    
    /**
     * Instantiates a new pause workflow components.
     * @param workflowName the workflow name
     */
    public PauseWorkflowComponents(String workflowName) {
        this.workflowName = workflowName;
    }

    /* (non-Javadoc)
     * @see com.bradato.platform.dynamic.ConfigurationCommand#invert()
     */
    @Override
    public ConfigurationCommand invert() throws BradatoException {
        return new ResumeWorkflowComponents(workflowName);
    }

    @Override
    public void execute(Configuration sourceCfg, Configuration runtimeCfg) throws BradatoException {
        // Only the runtime configuration is used; the source configuration is ignored.
        MuleDynamicModifier.pauseWorkflowComponents(runtimeCfg, workflowName);
    }

    /* (non-Javadoc)
     * @see com.bradato.platform.dynamic.ConfigurationCommand#encodeLocalUris()
     */
    @Override
    public void encodeLocalUris() {
    }
    
    @Override
    public void localize() {
    }

}
