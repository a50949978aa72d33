/*
 * Command that calls MuleDynamicModifier.triggerAllStarted for each workflow name in a list, in
 * list order, against the runtime configuration.
 */
package com.bradato.platform.dynamic;

import com.bradato.app.config.Configuration;
import com.bradato.mule.MuleDynamicModifier;
import com.bradato.sdk.BradatoException;

import java.util.ArrayList;
import java.util.List;

/**
 * Class TriggerAllStartedCommand.
 */
public class TriggerAllStartedCommand implements ConfigurationCommand {

    /** The workflow names. */
    private final ArrayList<String> workflowNames;

    /**
     * Instantiates a new trigger all started command.
     * 
     * @param workflowNames
     *          the workflow names
     */
    public TriggerAllStartedCommand(List<String> workflowNames) {
        // A private copy, so changes to the caller's list after construction do not change which
        // workflows execute visits.
        this.workflowNames = new ArrayList<String>(workflowNames);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bradato.platform.dynamic.ConfigurationCommand#invert()
     */
    @Override
    public ConfigurationCommand invert() throws BradatoException {
        // The trigger cannot be undone, so the inverse does nothing.
        return new NoOpCommand();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bradato.platform.dynamic.ConfigurationCommand#encodeLocalUris()
     */
    @Override
    public void encodeLocalUris() {
    }
    
    @Override
    public void localize() {
    }

    @Override
    public void execute(Configuration sourceCfg, Configuration runtimeCfg) throws BradatoException {
        for (String workflowName : workflowNames) {
            // A failure on one workflow propagates and leaves the later names in the list
            // untriggered.
            MuleDynamicModifier.triggerAllStarted(runtimeCfg, workflowName);
        }
    }

}
