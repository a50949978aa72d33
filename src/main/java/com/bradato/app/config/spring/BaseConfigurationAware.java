package com.bradato.app.config.spring;

import com.bradato.app.config.Configuration;

/**
 * Spring beans that implement this interface will have their base configuration updated via Spring.
 */
public interface BaseConfigurationAware {

	/**
	 * Called by Spring on bean creation with the base configuration.
	 *
	 * @param baseCfg the base configuration
	 */
	void updateBaseConfiguration(Configuration baseCfg);
}
