package com.bradato.sdk.server.component.ingest;

import com.bradato.sdk.ingest.IngestDocument;

/**
 * A document stage told when processing a document took longer than allowed.
 */
public interface HandlesDocumentTimeout {

    /**
     * @param time milliseconds the document took
     * @param e the exception the timeout raised
     */
    void handleDocumentTimeout(IngestDocument doc, long time, Exception e);
}
