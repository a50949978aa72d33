package com.bradato.admin.api.model.config;

import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.Workflow;

/**
 * Naming of the beans of component uses.
 */
public final class BeanCreatorUtils {

    /**
     * Only the static naming method. No instances.
     */
    private BeanCreatorUtils() {
    }

    /**
     * @return the name of the bean of a reference: its qualified name, "workflow.component"
     */
    public static String beanName(Workflow wf, ConfigurationReference ref) {
        // The bean name follows the qualified name, so renaming the workflow or the component
        // renames the bean.
        return wf.getQualifiedName(ref);
    }
}
