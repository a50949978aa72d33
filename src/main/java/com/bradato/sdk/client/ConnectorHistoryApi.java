package com.bradato.sdk.client;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.exposedapi.ExposedApi;
import com.bradato.sdk.esb.ConnectorExecutionRecord;

/**
 * Keeps the history of connector runs.
 */
public interface ConnectorHistoryApi extends ExposedApi {

    /**
     * @return the run in progress, or null
     */
    ConnectorExecutionRecord getCurrentExecutionRecord(String connectorName) throws BradatoException;

    /**
     * @return the last finished run, or null
     */
    ConnectorExecutionRecord getLatestHistory(String connectorName) throws BradatoException;

    /**
     * Records the documents sent so far by the connector's run in progress.
     */
    void updateSentCount(String connectorName, long documentsSent) throws BradatoException;

    /**
     * These two mark the run in progress as paused or as running again.
     */
    void connectorPaused(String connectorName) throws BradatoException;

    void connectorResumed(String connectorName) throws BradatoException;

    /**
     * Ends the run with its final count of documents sent.
     */
    void connectorCompleted(String connectorName, long documentsSent) throws BradatoException;

    /**
     * Removes the connector's recorded runs.
     */
    void clearHistory(String connectorName) throws BradatoException;
}
