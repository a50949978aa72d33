package com.bradato.platform.esb.exposedapi;

import com.bradato.client.exposedapi.ExposedApiContainer;
import com.bradato.sdk.BradatoException;

/**
 * Publishes the exposed APIs of a node by some means (JMX, ...); see
 * {@link ExposedApiManager#addExposedApiHandler(ExposedApiHandler)}.
 */
public interface ExposedApiHandler {

    /**
     * Called for every API, including those registered before the handler was added.
     */
    void register(ExposedApiContainer api) throws BradatoException;

    /**
     * The manager logs a failure here and goes on with the remaining APIs.
     */
    void unregister(ExposedApiContainer api) throws BradatoException;
}
