package com.bradato.platform.service.exposed;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.service.AbstractClientApiFactory;

/**
 * Supports calling local implementations of exposed java apis.
 */
public class LocalExposedApiServiceFactory<T> extends AbstractClientApiFactory<T>{

	@Override
	public T getApi(Class<T> clazz) {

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
