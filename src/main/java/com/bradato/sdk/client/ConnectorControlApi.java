package com.bradato.sdk.client;

import com.bradato.sdk.client.exposedapi.ExposedApi;

import com.bradato.sdk.BradatoException;

import java.util.UUID;

/**
 * Starts and stops connectors by name.
 */
public interface ConnectorControlApi extends ExposedApi {

    /**
     * @return the client id the run feeds its documents under
     */
    UUID start(String connectorName) throws BradatoException;

    /**
     * stop, pause and resume address a connector by the name given to start.
     */
    void stop(String connectorName) throws BradatoException;

    /**
     * A paused connector is continued with resume.
     */
    void pause(String connectorName) throws BradatoException;

    void resume(String connectorName) throws BradatoException;
}
