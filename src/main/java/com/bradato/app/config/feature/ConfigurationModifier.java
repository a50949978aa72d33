package com.bradato.app.config.feature;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.Node;
import com.bradato.configuration.features.base.SystemFeature;
import com.bradato.sdk.BradatoException;

/**
 * Applies a configured feature to a configuration: adds the components, workflows, services and
 * beans the feature stands for.
 *
 * @param <T> the feature model
 */
public interface ConfigurationModifier<T extends SystemFeature> {

    /**
     * @param feature the feature as configured, with its properties replaced
     * @param cfg the configuration to change
     * @param currentNode the node the configuration is processed on
     */
    void modify(T feature, Configuration cfg, Node currentNode) throws BradatoException;

    /** @return true if the feature may be configured only once */
    boolean isSingleton();
}
