/*
 * Lets a subclass create a component, then inserts it into a workflow named by the feature model.
 * modify looks up the workflow and asks createComponent for the new reference. It then copies the
 * model's relative component, position, skip flag and workflow name into a ComponentInsertionInfo.
 * Finally it delegates to the static insertComponent, which other code can also call directly.
 * insertComponent can skip a component that is already present, and places the new one first,
 * last, or before or after a named component that must already exist.
 */
package com.bradato.app.config.feature;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.global.Node;
import com.bradato.configuration.features.core.WorkflowModifyingFeature;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.util.BradatoLogger;

/**
 * Base class for features which add a component to an existing workflow. 
 *
 * @param <T> type of {@link WorkflowModifyingFeature} subclass
 */
public abstract class AbstractWorkflowModifyingFeature<T extends WorkflowModifyingFeature> implements ConfigurationModifier<T> {
        
    /**
     * Creates the component to add to the workflow
     * @param model Information about the feature
     * @param cfg The current configuration
     * @param wf The workflow to add the new component to
     * @return The component to add to the specified workflow
     * @throws BradatoException Thrown if the component cannot be created.
     */
    public abstract ConfigurationReference createComponent(T model, Configuration cfg, Workflow wf) throws BradatoException;
    
    /**
     * Adds the component to the specified workflow
     * @param model Information about the feature
     * @param cfg The current configuration
     * @throws BradatoException Thrown if the component cannot be created.
     */
    @Override
    public void modify(T model, Configuration cfg, Node currentNode) throws BradatoException {
        Workflow wf = cfg.getWorkflow(model.getWorkflow());
        // Checked before createComponent, so subclasses always receive an existing workflow.
        if (wf == null) {
            throw new BradatoException(ConfigurationError.WORKFLOW_DOES_NOT_EXIST, 
                    "Workflow %s does not exist. It may be added by a later feature. Dependency management may be necessary.", model.getWorkflow());
        }
        
        ConfigurationReference newComp = createComponent(model, cfg, wf);
        
        ComponentInsertionInfo insertInfo = new ComponentInsertionInfo();        
        insertInfo.setComponentName(model.getRelativeComponent());
        // valueOf needs the exact constant name, such as "first"; any other string throws
        // IllegalArgumentException.
        insertInfo.setPosition(ComponentInsertionInfo.Position.valueOf(model.getPosition()));
        insertInfo.setSkipIfAlreadyExists(model.isSkipIfExists());
        insertInfo.setWorkflow(model.getWorkflow());
        // The logger comes from the runtime subclass, so its messages appear under the concrete
        // feature's name.
        insertComponent(cfg, insertInfo, newComp, BradatoLogger.getLogger(this.getClass()));
    }
    
    
    /**
     * log may be null, in which case nothing is logged; the workflow is looked up again by the
     * name stored in insertInfo.
     */
    public static void insertComponent(Configuration cfg, ComponentInsertionInfo insertInfo, ConfigurationReference newRef, BradatoLogger log) throws BradatoException {
        Workflow wf = cfg.getWorkflow(insertInfo.getWorkflow());

        if (newRef == null) {
            throw new IllegalArgumentException("The component to insert cannot be null");
        }
        if (wf == null) {
            throw new BradatoException(ConfigurationError.WORKFLOW_DOES_NOT_EXIST, 
                    "Cannot insert %s in workflow %s; the workflow does not exist. It may be added by a later feature. "
                    + " Dependency management may be necessary.", 
                    newRef.getName(), insertInfo.getWorkflow());
        }
        
        // Duplicates are detected with ConfigurationReference.equals; on a match the method
        // returns without changing the workflow.
        if (insertInfo.isSkipIfAlreadyExists()) {
            for (ConfigurationReference ref : wf.getReferences()) {
                if (ref.equals(newRef)) {
                    if (log != null) {
                        log.info("Skipping insertion of %s into workfow %s as it already exists", newRef.getName(), wf.getName());
                    }
                    return;
                }
            }
        }
        
        ComponentInsertionInfo.Position position = insertInfo.getPosition();
        if (position == ComponentInsertionInfo.Position.first) {
            if (log != null) {
                log.debug("Inserting component %s as the first component in workflow [%s]", newRef.getName(), wf.getName());
            }
            wf.insertFirst(newRef);
        } else if (position == ComponentInsertionInfo.Position.last) {
            if (log != null) {
                log.debug("Inserting component %s as the last component in workflow [%s]", newRef.getName(), wf.getName());
            }
            wf.insertLast(newRef);
        } else {
            // The relative component is needed only for the before and after positions; a missing
            // one fails the insertion, and a position matching none of the branches inserts
            // nothing.
            ConfigurationReference existing = wf.get(insertInfo.getComponentName());
            if (existing == null) {
                throw new BradatoException(ConfigurationError.COMPONENT_DOES_NOT_EXIST, 
                        "Component %s does not exist in workflow %s. It may be added by a later feature. "
                        + "Dependency management may be necessary.", 
                        insertInfo.getComponentName(), insertInfo.getWorkflow());
            } else if (position == ComponentInsertionInfo.Position.after) {
                if (log != null) {
                    log.debug("Inserting component %s after component %s in workflow %s", newRef.getName(), existing.getName(), wf.getName());
                }
                wf.insertAfter(existing, newRef);
            } else if (position == ComponentInsertionInfo.Position.before) {
                if (log != null) {
                    log.debug("Inserting component %s before component %s in workflow %s", newRef.getName(), existing.getName(), wf.getName());
                }
                wf.insertBefore(existing, newRef);
            }
        }
    }
  
}
