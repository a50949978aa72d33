/*
 * Logs a deprecation warning for each palette component whose class carries @Deprecated; it only
 * warns and never fails validation.
 */
package com.bradato.app.config.feature;

import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.util.BradatoLogger;

/**
 * Validator implementation to warn about deprecated components being used in the configuration.
 */
public class CheckForDeprecatedComponents implements ConfigurationValidator {

    @Override
    public void validate(Configuration cfg) {
        for (Component c : cfg.getComponentPalette()) {
            // The annotation is read from the component object's runtime class.
            if (c.getClass().isAnnotationPresent(Deprecated.class)) {
                BradatoLogger.getLogger(CheckForDeprecatedComponents.class).warn(ConfigurationError.DEPRECATED_CONFIGURATION, "The component %s of type %s has been deprecated.", c, c.getClass().getName());
            }
        }
    }

}
