package com.bradato.sdk.esb;

/**
 * Whether a connector is running.
 */
public enum ConnectorExecutionStatus {
    RUNNING,
    PAUSED,
    NOT_RUNNING
}
