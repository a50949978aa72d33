package com.bradato.sdk.server.component.ingest;

import com.bradato.sdk.ingest.IngestDocument;

/**
 * Records processing feedback (errors, warnings, debug notes) on the documents themselves, as
 * fields.
 */
public interface ProcessingFeedbackDocumentTagger {

    /**
     * Declared from most to least severe, so ordinal() rises as severity falls; reordering changes
     * the ordinals.
     */
    public enum ProcessingResultLevel {
        ERROR,
        WARN,
        DEBUG
    }

    /**
     * @param stageName the component that gives the feedback
     * @param e the exception, or null
     * @param message a format for args, or null to use the exception's message
     */
    void tag(String stageName, ProcessingResultLevel level, IngestDocument doc, Exception e, String message, Object... args);
}
