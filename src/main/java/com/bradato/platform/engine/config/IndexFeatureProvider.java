/*
 * Gives access to an index feature and its Index model.
 */
package com.bradato.platform.engine.config;

import com.bradato.configuration.features.core.Index;

public interface IndexFeatureProvider {
    IndexFeature getIndexFeature();

    Index getIndexModel();
}
