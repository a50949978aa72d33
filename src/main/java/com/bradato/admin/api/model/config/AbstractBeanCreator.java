package com.bradato.admin.api.model.config;

import com.bradato.app.config.Component;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.Workflow;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.property.AbstractProperty;

import java.util.Collection;

/**
 * Defines and registers the bean of one component use (a reference of a workflow) in the
 * configuration's Spring context.
 */
public interface AbstractBeanCreator {

    /** Sets the properties of the bean being defined. */
    void applyProperties(Collection<AbstractProperty<?>> props, String componentName) throws BradatoException;

    /**
     * Defines the bean of the reference from the component definition and registers it.
     *
     * @param prototype true for a new bean per instance, false for a singleton
     * @return the bean name (see {@link BeanCreatorUtils#beanName})
     */
    String createAndRegister(Workflow wf, Component cc, ConfigurationReference ref, boolean prototype) throws BradatoException;

    /** @return true if a bean of that name is registered */
    boolean registered(String name);

    /** Registers the bean defined so far under the name. */
    void register(String name);

    /** Removes the definition of the name, if there is one. */
    void unregister(String name);
}
