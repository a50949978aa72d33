package com.bradato.connector;

import com.bradato.sdk.BradatoException;

import java.util.Map;

/**
 * A scanner that watches a connector running outside the node: it is started with the node and
 * reports the external connector's state.
 */
public interface ConnectorMonitorScanner extends Scanner {

    /**
     * @return whether the external connector is running
     */
    boolean isRunning();

    /**
     * @return when the external connector's run started, in milliseconds since the epoch
     */
    long getStartTime();

    /**
     * @return the ingest workflow the external connector feeds
     */
    String getWorkflowName();

    /**
     * Gives the external connector the current scanner properties of its definition.
     */
    void refreshConfiguration(Map<String, String> configuration) throws BradatoException;
}
