package com.bradato.app.config.spring;

import com.bradato.app.config.Configuration;

/**
 * Beans implementing this interface receive the source configuration.
 *
 */
public interface SourceConfigurationAware {
	/**
	 * Receives the source configuration
	 * @param cfg
	 */
	void updateSourceConfiguration(Configuration cfg);
}
