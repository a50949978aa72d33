package com.bradato.app.config.spring;

import com.bradato.app.config.Configuration;

/**
 * Beans implementing this interface receive the runtime configuration.
 *
 */
public interface RuntimeConfigurationAware {
	/**
	 * Receives the runtime configuration
	 * @param cfg
	 */
    void updateRuntimeConfiguration(Configuration cfg);
}
