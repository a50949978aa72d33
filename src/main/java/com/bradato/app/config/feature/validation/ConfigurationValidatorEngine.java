/*
 * Runs every ConfigurationValidator bean defined in any configuration.validators.xml on the
 * classpath against a configuration, building a fresh Spring context on each call and closing it
 * when done.
 */
package com.bradato.app.config.feature.validation;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.feature.ConfigurationValidator;
import com.bradato.sdk.BradatoException;
import com.bradato.util.BradatoLogger;

import java.util.Map;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The Class ConfigurationValidatorEngine.
 */
public class ConfigurationValidatorEngine {

	private static final BradatoLogger log = BradatoLogger.getLogger(ConfigurationValidatorEngine.class);
	
	/**
	 * Validate.
	 *
	 * @param cfg the cfg
	 * @throws BradatoException the bradato exception
	 */
	public void validate(Configuration cfg) throws BradatoException {
		try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("classpath*:/configuration.validators.xml")) {
			ctx.refresh();
	        Map<String, ConfigurationValidator> validators = ctx.getBeansOfType(ConfigurationValidator.class);
	        
	        // The first validator that throws ends the check and its exception propagates; when no
	        // resource matches, no beans are found and validation passes.
	        for (ConfigurationValidator validator : validators.values()) {
		        log.debug("Checking configuration with %s", validator.getClass().getName());
	        	validator.validate(cfg);    
	        }
		}
	}
}
