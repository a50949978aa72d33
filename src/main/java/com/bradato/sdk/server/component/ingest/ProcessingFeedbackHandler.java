package com.bradato.sdk.server.component.ingest;

import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.ingest.IngestDocument;

/**
 * Where a stage reports what happened to the documents and messages it handles.
 */
public interface ProcessingFeedbackHandler {

    /**
     * Reports a problem with the document; a failed document goes to error instead.
     */
    void warn(IngestDocument doc, Exception e, String message, Object... args);

    /** The document failed. */
    void error(IngestDocument doc, Exception e, String message, Object... args);

    /**
     * Takes no exception, unlike warn and error.
     */
    void debug(IngestDocument doc, String message, Object... args);

    /** The message was dropped on purpose. */
    void drop(PlatformMessage message);
}
