/*
 * Command that resumes the components of one named workflow through MuleDynamicModifier; its
 * inverse pauses them again, making the pair undo each other.
 */
package com.bradato.platform.dynamic;

import com.bradato.app.config.Configuration;
import com.bradato.mule.MuleDynamicModifier;
import com.bradato.sdk.BradatoException;

/**
 * The Class ResumeWorkflowComponents.
 */
public class ResumeWorkflowComponents implements ConfigurationCommand {

    /**
     * Passed unchanged to the inverse, so resume and pause act on the same workflow.
     */
    private final String workflowName;

    /**
     * Instantiates a new resume workflow components.
     * @param workflowName the workflow name
     */
    public ResumeWorkflowComponents(String workflowName) {
        this.workflowName = workflowName;
    }

    /* (non-Javadoc)
     * @see com.bradato.platform.dynamic.ConfigurationCommand#invert()
     */
    @Override
    public ConfigurationCommand invert() throws BradatoException {
        return new PauseWorkflowComponents(workflowName);
    }

    @Override
    public void execute(Configuration sourceCfg, Configuration runtimeCfg) throws BradatoException {
        // Works on the runtime configuration only; the source configuration is not used, and any
        // failure propagates unchanged to the caller.
        MuleDynamicModifier.resumeWorkflowComponents(runtimeCfg, workflowName);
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
