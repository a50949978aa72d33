/*
 * Fails validation when a palette component that has input URIs is referenced by more than one
 * workflow. For each such component it collects the name of the workflow for each matching
 * non-subflow reference, and throws once more than one name has been collected.
 */
package com.bradato.app.config.feature;

import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.Workflow;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.util.StringUtils;

import java.util.ArrayList;

/**
 * Validator for components that have user inputs and making sure they
 * are only used one time each.
 * 
 */
public class CheckForMultiUsedInputs implements ConfigurationValidator  {

    @Override
    public void validate(Configuration cfg) throws BradatoException {
        // One list is reused and cleared for each component, so names never carry over between
        // components.
        ArrayList<String> wfNames = new ArrayList<String>();
        for (Component cc : cfg.getComponentPalette()) {
            if (cc.getInputUris().size() > 0) {
                wfNames.clear();
                for (Workflow wf : cfg.getWorkflows()) {
                    for (ConfigurationReference ref : wf.getReferences()) {
                        // Subflow references are skipped even when their name matches the
                        // component.
                        if (ref.getType() != StageType.SUBFLOW && ref.getName().equals(cc.getName())) {
                            wfNames.add(wf.getName());
                        }
                    }
                    
                    // Checked after each workflow, so the exception is thrown as soon as a second
                    // use appears. Each matching reference adds an entry, so two references in the
                    // same workflow also trip it, and that workflow's name is listed twice.
                    if (wfNames.size() > 1) {
                        throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, "Components with user inputs may only be used once.  Component %s is used by these workflows: %s", cc.getName(), StringUtils.join(wfNames, ","));
                    }
                }
            }
        }
    }

}
