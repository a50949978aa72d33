package com.bradato.platform.service.exposed;

import com.bradato.platform.esb.exposedapi.ExposedApiManager;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.service.AbstractClientApiFactory;

/**
 * Supports calling local implementations of exposed java apis: the object the node's
 * {@link ExposedApiManager} registered, else the bean of the api's type in the node's context.
 */
public class LocalExposedApiServiceFactory<T> extends AbstractClientApiFactory<T>{

	@Override
	public T getApi(Class<T> clazz) {
		T registered = ExposedApiManager.getLocalImplementation(clazz);
		if (registered != null) {
			return registered;
		}
		try {
			// AppContextUtils wraps unexpected runtime failures in a checked exception; this
			// reverses that so callers of getApi see runtime exceptions.
			return AppContextUtils.<T>getBean(clazz);
		} catch (BradatoException ex) {
			// Rethrows the original runtime cause as is; any other cause is wrapped in an
			// BradatoRuntimeException.
			if(ex.getCause() instanceof RuntimeException) {
				throw (RuntimeException) ex.getCause();
			}
			throw new BradatoRuntimeException(ex);
		}
	}
}
