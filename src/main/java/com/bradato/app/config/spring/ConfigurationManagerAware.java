package com.bradato.app.config.spring;

import com.bradato.admin.api.model.config.ConfigurationManager;

/**
 * Spring beans that implement this interface will have their configuration manager set via Spring.
 */
public interface ConfigurationManagerAware {

	/**
	 * Called by Spring on bean creation.
	 *
	 */
	void updateConfigurationManager(ConfigurationManager manager);
}
