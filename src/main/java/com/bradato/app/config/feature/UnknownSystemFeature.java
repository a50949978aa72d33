package com.bradato.app.config.feature;

import com.bradato.configuration.features.base.SystemFeature;

/**
 * A feature whose module is not installed: it is kept in the configuration, and applying it only
 * warns (see {@link UnknownFeature}).
 */
public class UnknownSystemFeature extends SystemFeature {
}
