package com.bradato.sdk.service;

import com.bradato.sdk.BradatoException;

/**
 * Finds the services (client APIs) of the running project, for code outside the platform; the
 * same lookup as {@link com.bradato.service.ServiceFactory}.
 */
public final class ServiceFactory {

    /**
     * Only static lookups; no instances.
     */
    private ServiceFactory() {
    }

    /**
     * @return the service implementing api, waiting the default time for one to appear
     * @throws BradatoException when no such service appears in time
     */
    public static <T> T getService(Class<T> api) throws BradatoException {
        // Delegates to the platform's own lookup, so both return the same service.
        return com.bradato.service.ServiceFactory.getService(api);
    }

    /**
     * @param timeout milliseconds to wait for the service to appear
     */
    public static <T> T getService(Class<T> api, long timeout) throws BradatoException {
        // timeout replaces the default wait.
        return com.bradato.service.ServiceFactory.getService(api, timeout);
    }
}
