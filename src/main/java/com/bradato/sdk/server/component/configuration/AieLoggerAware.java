package com.bradato.sdk.server.component.configuration;

import com.bradato.sdk.server.util.AieLogger;

/**
 * A stage given the platform's logger.
 */
public interface AieLoggerAware {

    /**
     * Receives the logger the stage writes its messages to.
     */
    void setAieLogger(AieLogger logger);
}
