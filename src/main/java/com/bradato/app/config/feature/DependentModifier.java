package com.bradato.app.config.feature;

import com.bradato.configuration.features.base.SystemFeature;

import java.util.List;

/**
 * A {@link ConfigurationModifier} that needs other modifiers to have been applied first, and is
 * given them.
 *
 * @param <T> the feature model
 */
public interface DependentModifier<T extends SystemFeature> {

    /** @return the modifier classes that must be applied before this one */
    List<Class<? extends ConfigurationModifier<?>>> getDependencies();

    /**
     * Gives the modifier the enabled modifiers it depends on, by class or by feature name, before
     * it is applied.
     */
    void setRealizedDependencies(T feature, List<ConfigurationModifier<?>> realizedDeps);
}
