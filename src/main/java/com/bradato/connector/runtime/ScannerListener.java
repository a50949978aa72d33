package com.bradato.connector.runtime;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.connector.MessagePublisher;
import com.bradato.sdk.BradatoException;

import java.util.UUID;

/**
 * Told of the steps of a connector run by its {@link ScannerRunner}.
 */
public interface ScannerListener {

    /**
     * Before the scanner starts.
     *
     * @throws BradatoException to fail the run before the scanner starts
     */
    void scanStarting(ConnectorDefinition connectorDefinition, boolean isIncrementalScanner, boolean wasReset) throws BradatoException;

    /**
     * After a crawl that was not stopped, before the publisher is closed: the publisher can still
     * send, for example deletes of the documents that do not carry this run's number.
     */
    void scanCompleting(ConnectorDefinition connectorDefinition, boolean isIncrementalScanner, boolean wasReset, long runNumberTimestamp, MessagePublisher publisher) throws BradatoException;

    /**
     * When the run has ended, whether it succeeded or not.
     */
    void scanComplete(ConnectorDefinition connectorDefinition, UUID connectorClientId, boolean isIncrementalScanner, boolean wasReset, long docsSent, long runNumberTimestamp);
}
