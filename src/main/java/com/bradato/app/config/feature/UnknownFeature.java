/*
 * Handles feature entries that have no implementing modifier. modify only logs a
 * REQUIRED_FEATURE_MISSING warning naming the feature and makes no change to the configuration.
 */
package com.bradato.app.config.feature;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.Node;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.util.BradatoLogger;

/**
 * Handles features for which a modifier could not be found by logging a warning.
 *
 */
public class UnknownFeature implements ConfigurationModifier<UnknownSystemFeature> {
	
	public UnknownFeature() {
		super();
	}
	
	@Override
	public void modify(UnknownSystemFeature sf, Configuration cfg, Node currentNode) throws BradatoException {
		BradatoLogger.getLogger(UnknownFeature.class).warn(
				ConfigurationError.REQUIRED_FEATURE_MISSING, 
				"The %s feature is present in the configuration but code was not found to implement it", sf.getName());		
	}
	
	@Override
	public boolean isSingleton() {
		return false;
	}
}
