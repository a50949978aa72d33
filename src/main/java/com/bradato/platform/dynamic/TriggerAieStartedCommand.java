/*
 * Command that calls MuleDynamicModifier.triggerAieStartedBean from a list of configuration
 * changes. Each newly added workflow is triggered once as a whole, and each existing workflow is
 * triggered once per modified component it contains. Added workflows are skipped in the
 * per-component pass. Rollback runs a no-op.
 */
package com.bradato.platform.dynamic;

import com.bradato.agent.model.ConfigurationChangeSet;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.Workflow;
import com.bradato.mule.MuleDynamicModifier;
import com.bradato.sdk.BradatoException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TriggerAieStartedCommand implements ConfigurationCommand {
    
    /** The change set. */
    private final List<ConfigurationChangeSet<?>> changeSet;
    
    /**
     * Instantiates a new trigger aie started command.
     * 
     * @param changes
     *          the changes
     */
    public TriggerAieStartedCommand(List<ConfigurationChangeSet<?>> changes) {
        // Copying the list keeps later changes to the caller's list from altering what execute
        // processes.
        changeSet = new ArrayList<ConfigurationChangeSet<?>>(changes);
    }

    @Override
    public ConfigurationCommand invert() throws BradatoException {
        return new NoOpCommand();
    }

    @Override
    public void encodeLocalUris() {
    }
    
    @Override
    public void localize() {
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void execute(Configuration sourceCfg, Configuration runtimeCfg) throws BradatoException {
        
        // First pass collects the names of workflows whose change set is an addition.
        Set<String> addedWfs = new HashSet<String>();
        
        for (ConfigurationChangeSet<?> cs: changeSet) {
            if (cs.getType() == Workflow.class && cs.isAddition()) {
                addedWfs.add(((Workflow)cs.getNew()).getName());
            }
        }
        
        // only include components that are modified,
        // also skip any new workflows
        for (ConfigurationChangeSet<?> cs: changeSet) {
            if (cs.getType() == Component.class) {
                if(cs.isModification()){
                    Component cc = (Component)cs.getNew();

                    for (Workflow wf: runtimeCfg.getWorkflows()) {
                        // Example: a modified component c used by existing workflow A and newly
                        // added workflow B triggers only A with c; B is handled in the final loop.
                        if (wf.get(cc.getName()) != null && !addedWfs.contains(wf.getName())) {
                            MuleDynamicModifier.triggerAieStartedBean(runtimeCfg, wf.getName(), cc.getName());
                        }
                    }
                }
            }
        }
        
        for (String wfName: addedWfs) {
            // Each added workflow is triggered once with a null component name, whatever
            // components changed in it.
            MuleDynamicModifier.triggerAieStartedBean(runtimeCfg, wfName, null);
        }
    }
    
}
