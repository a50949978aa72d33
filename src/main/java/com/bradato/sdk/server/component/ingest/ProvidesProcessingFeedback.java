package com.bradato.sdk.server.component.ingest;

/**
 * A stage that reports processing feedback; it is given its handler when it starts.
 */
public interface ProvidesProcessingFeedback {

    /**
     * Receives the handler that the stage reports its warnings, errors and drops to.
     */
    void setProcessingFeedbackHandler(ProcessingFeedbackHandler handler);
}
