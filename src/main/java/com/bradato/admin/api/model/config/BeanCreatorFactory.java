package com.bradato.admin.api.model.config;

import com.bradato.app.config.Configuration;

/**
 * Makes the {@link AbstractBeanCreator}s the components of a configuration are created with.
 */
public interface BeanCreatorFactory {

    /**
     * Makes the creator for beans of beanClazz within the given configuration.
     */
    AbstractBeanCreator createBeanCreator(Configuration cfg, Class<?> beanClazz);
}
