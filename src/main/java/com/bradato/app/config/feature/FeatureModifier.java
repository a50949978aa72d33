package com.bradato.app.config.feature;

import com.bradato.app.config.Configuration;
import com.bradato.configuration.features.base.SystemFeature;
import com.bradato.sdk.BradatoException;

import java.util.List;

/**
 * A {@link ConfigurationModifier} that changes or checks the features applied before it, before
 * any feature changes the configuration.
 *
 * @param <T> the feature model
 */
public interface FeatureModifier<T extends SystemFeature> {

    /**
     * @param feature this modifier's feature
     * @param features the features that come before it
     * @param cfg the configuration
     */
    void modifyFeatures(T feature, List<SystemFeature> features, Configuration cfg) throws BradatoException;
}
