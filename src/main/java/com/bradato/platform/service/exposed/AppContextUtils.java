package com.bradato.platform.service.exposed;

import com.bradato.app.Bradato;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.error.KernelError;

/**
 * Utilities for accessing services via the app context
 */
public class AppContextUtils {

	/**
	 * Looks up the single bean of the given type from the application context, turning any runtime
	 * failure into a checked BradatoException.
	 */
	public static <T> T getBean(Class<T> clasz) throws BradatoException{
				
		try {
			return Bradato.getInstance().getConfiguration().getApplicationContext().getBean(clasz);
		} catch (BradatoRuntimeException e) {
			// Unwraps the checked exception carried inside the runtime wrapper, so callers see the
			// original error rather than the wrapper.
			throw e.getBradatoException();
		} catch (RuntimeException e) {
			throw new BradatoException(KernelError.UNHANDLED_EXCEPTION, e, e.getMessage());
		}
	}
	
}
