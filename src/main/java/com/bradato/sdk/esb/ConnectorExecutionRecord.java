package com.bradato.sdk.esb;

import java.util.List;
import java.util.UUID;

/**
 * One run of a connector, as kept in the connector history.
 */
public interface ConnectorExecutionRecord {

    String getName();

    /**
     * @return the client id the connector fed its documents under
     */
    UUID getClientId();

    /**
     * A run still in progress reports getFinishTime() as 0.
     */
    ConnectorExecutionStatus getStatus();

    /**
     * @return when the run finished, in milliseconds since the epoch; 0 while it runs
     */
    long getFinishTime();

    long getDocumentsSent();

    String getWorkflow();

    /**
     * @return extra lines of information the connector reported about the run
     */
    List<String> getExtraRunInfo();

    /**
     * @return whether the connector runs outside the node
     */
    boolean isExternal();

    /**
     * @return when the record was last updated, in milliseconds since the epoch
     */
    long getTimestamp();
}
