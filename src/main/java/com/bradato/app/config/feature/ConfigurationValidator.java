package com.bradato.app.config.feature;

import com.bradato.app.config.Configuration;
import com.bradato.sdk.BradatoException;

/**
 * Checks a configuration once every feature has been applied. Validators are the beans of every
 * configuration.validators.xml on the classpath.
 */
public interface ConfigurationValidator {

    /** @throws BradatoException describing what is wrong */
    void validate(Configuration cfg) throws BradatoException;
}
