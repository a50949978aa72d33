/*
 * Applies a list of configuration change sets to a source configuration, then publishes the result
 * to the Spring context hierarchy. The invert method builds a command that undoes this one. The
 * execute method dispatches on each change's type to edit workflows, palette components, workflow
 * locations, connectors or connector locations in place. It then replaces the parent context's
 * "aieSourceConfiguration" singleton and hands the same object to every SourceConfigurationAware
 * bean.
 */
package com.bradato.platform.dynamic;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.agent.model.ConfigurationChangeSet;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.global.ConnectorLocation;
import com.bradato.app.config.global.WorkflowLocation;
import com.bradato.app.config.spring.PsbApplicationContext;
import com.bradato.app.config.spring.SourceConfigurationAware;
import com.bradato.sdk.BradatoException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Applies all source configuration updates from the given change set.
 * 
 */
public class UpdateSourceConfigurationCommand implements ConfigurationCommand {
    /**
     * Ordered change sets, applied first to last by execute; invert walks them last to first.
     */
    private final List<ConfigurationChangeSet<?>> changes;
    
    public UpdateSourceConfigurationCommand(final List<ConfigurationChangeSet<?>> changes) {
        this.changes = changes;
    }

	@Override
    public ConfigurationCommand invert() throws BradatoException {
        final ArrayList<ConfigurationChangeSet<?>> inverse = new ArrayList<ConfigurationChangeSet<?>>();
        // Reverse order makes the inverse undo later changes before earlier ones. For example,
        // adding a workflow and then modifying it is undone by reverting the modification and then
        // deleting the workflow.
        for (int i = changes.size() - 1; i >= 0; i--) {
            // invert is called on the object returned by clone, not on the entry in this command's
            // list.
            ConfigurationChangeSet<?> cs = changes.get(i).clone();
            cs.invert();
            inverse.add(cs);
        }
        return new UpdateSourceConfigurationCommand(inverse);
	}

    @Override
    public void encodeLocalUris() {
        // Nothing to do
    }

    @Override
    public void localize() {
        // Nothing to do
    }

	@Override
	public void execute(final Configuration sourceCfg, final Configuration runtimeCfg) throws BradatoException {
	    
	    for (final ConfigurationChangeSet<?> change : changes) {
            // Types are compared with ==, so a subclass of a listed type falls through to the
            // exception below.
            final Class<?> changeType = change.getType(); 
	        if (changeType == Workflow.class) {
                // For these three types, a modification is neither an addition nor a deletion, so
                // it runs both steps: it removes by the old value's name, then adds the new value.
                // An addition only adds, and a deletion only removes.
                if (!change.isAddition()) {
                    sourceCfg.removeWorkflow(((Workflow) change.getOld()).getName());
                }
                if (!change.isDeletion()) {
                    sourceCfg.addWorkflow((Workflow) change.getNew());
                }
	            
            } else if (changeType == Component.class) {
                if (!change.isAddition()) {
                    sourceCfg.getComponentPalette().remove(((Component) change.getOld()).getName());
                }
                if (!change.isDeletion()) {
                    final Component comp = (Component) change.getNew();
                    sourceCfg.getComponentPalette().put(comp.getName(), comp, false);
                }
                
            } else if (changeType == WorkflowLocation.class) {
                if (!change.isAddition()) {
                    sourceCfg.getTopology().removeWorkflowLocation(((WorkflowLocation) change.getOld()).getWorkflowName());
                }
                if (!change.isDeletion()) {
                    sourceCfg.getTopology().addWorkflowLocation(((WorkflowLocation) change.getNew()));
                }
            
            } else if (changeType == ConnectorDefinition.class) {
                if (change.isAddition()) {
                    sourceCfg.addConnector((ConnectorDefinition) change.getNew());
                } else if (change.isDeletion()) {
                    sourceCfg.removeConnector(((ConnectorDefinition) change.getOld()).getName());
                } else if (change.isModification()) {
                    sourceCfg.removeConnector(((ConnectorDefinition) change.getNew()).getName());
                    sourceCfg.addConnector((ConnectorDefinition) change.getNew());
                }
			
            } else if (changeType == ConnectorLocation.class) {
                if (change.isAddition()) {
                    sourceCfg.getTopology().addConnectorLocation(((ConnectorLocation) change.getNew()));
                } else if (change.isDeletion()) {
                    sourceCfg.getTopology().removeConnectorLocation(((ConnectorLocation) change.getOld()).getConnectorName());
                } else if (change.isModification()) {
                    sourceCfg.getTopology().removeConnectorLocation(((ConnectorLocation) change.getNew()).getConnectorName());
                    sourceCfg.getTopology().addConnectorLocation(((ConnectorLocation) change.getNew()));
                }
                
            } else {
                // Changes earlier in the list have already been applied to sourceCfg when this is
                // thrown.
                throw new IllegalArgumentException("Unknown source configuration update type " + changeType.getName());
            }
        }
	    
	    // Fix the parent app context copy of the source configuration.
	    final PsbApplicationContext ctx = runtimeCfg.getApplicationContext();
	    // With no parent context, only the SourceConfigurationAware notification below runs.
	    final ConfigurableApplicationContext parentCtx = (ConfigurableApplicationContext) ctx.getParent();
	    if (parentCtx != null) {
            // Spring's registerSingleton rejects a name that is already registered, so the old
            // singleton is destroyed first.
            if (parentCtx.containsBean("aieSourceConfiguration")) {
                ((DefaultListableBeanFactory) parentCtx.getBeanFactory()).destroySingleton("aieSourceConfiguration");
            }
	        parentCtx.getBeanFactory().registerSingleton("aieSourceConfiguration", sourceCfg);
	    }
	    
	    // Tell beans that care about source configuration changes
	    for (final Map.Entry<String, SourceConfigurationAware> entry : 
	        BeanFactoryUtils.<SourceConfigurationAware>beansOfTypeIncludingAncestors(ctx.getBeanFactory(), SourceConfigurationAware.class).entrySet()) {
	        // beansOfTypeIncludingAncestors also collects beans from ancestor contexts, so beans
	        // in the parent are told as well as those in ctx. This runs after the parent singleton
	        // has been replaced.
	        entry.getValue().updateSourceConfiguration(sourceCfg);
	    }
	}

}
