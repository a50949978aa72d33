package com.bradato.app.config.feature;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.Node;
import com.bradato.configuration.features.base.SystemFeature;
import com.bradato.sdk.BradatoException;
import com.bradato.util.BradatoLogger;

/**
 * A modifier whose feature carries no settings of its own (a post processor named by its class):
 * it only needs the configuration.
 */
public abstract class NonModeledConfigurationModifier implements ConfigurationModifier<SystemFeature> {
    /** The logger of the modifier's class. */
    protected final BradatoLogger log = BradatoLogger.getLogger(getClass());

    /** Changes the configuration. */
    public abstract void modify(Configuration cfg, Node currentNode) throws BradatoException;

    @Override
    public void modify(SystemFeature feature, Configuration cfg, Node currentNode) throws BradatoException {
        // The feature is ignored; subclasses see only the configuration and the node.
        modify(cfg, currentNode);
    }

    /** A modifier without settings would do the same work twice, so it is applied once. */
    @Override
    public boolean isSingleton() {
        return true;
    }

    /** Modifiers of one class are the same modifier. */
    @Override
    public boolean equals(Object obj) {
        // The classes must match exactly, so a subclass instance never equals its parent's and
        // each class counts as one modifier.
        return obj != null && obj.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        // Hashes by class to stay consistent with equals.
        return getClass().hashCode();
    }
}
