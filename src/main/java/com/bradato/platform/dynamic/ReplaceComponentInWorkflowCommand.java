/*
 * Command that replaces one component inside a named workflow of the runtime with a new component
 * and stage type, via MuleDynamicModifier. The inverse swaps both the components and the stage
 * types, so undoing restores the old component with its old stage type.
 */
package com.bradato.platform.dynamic;

import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.mule.MuleDynamicModifier;
import com.bradato.sdk.BradatoException;

public class ReplaceComponentInWorkflowCommand implements ConfigurationCommand {

    private final String workflowName;
    private final Component oldComponent;
    private final Component newComponent;
    /**
     * Stage types are only read; together with the components they are swapped when the command is
     * inverted.
     */
    private StageType oldStageType;
    private StageType newStageType;
    
    public ReplaceComponentInWorkflowCommand(String workflowName, Component oldComponent, Component newComponent, StageType oldStageType, StageType newStageType) {
        this.workflowName = workflowName;
        this.oldComponent = oldComponent;
        this.newComponent = newComponent;
        this.oldStageType = oldStageType;
        this.newStageType = newStageType;
    }

    @Override
    public ConfigurationCommand invert() throws BradatoException {
        return new ReplaceComponentInWorkflowCommand(workflowName, newComponent, oldComponent, newStageType, oldStageType);
    }

    @Override
    public void encodeLocalUris() {
        ConfigurationCommandUtils.encodeComponentUris(newComponent);
    }

    @Override
    public void localize() {
        ConfigurationCommandUtils.decodeComponentUris(newComponent);
    }

    @Override
    public void execute(Configuration sourceCfg, Configuration runtimeCfg) throws BradatoException {
        // The old component is identified by name only; oldStageType is used only by the inverse.
        MuleDynamicModifier.replace(runtimeCfg, workflowName, oldComponent.getName(), newComponent, newStageType);
    }

}
