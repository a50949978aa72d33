package com.bradato.sdk.server.component.ingest;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.ingest.IngestDocument;

/**
 * Finishes each document a multi-output transformer makes before it is sent on.
 */
public interface ChildDocumentPostProcessor {

    /**
     * Given each child document with the parent it came from, before the child is sent on.
     */
    void postProcess(IngestDocument parent, IngestDocument child) throws BradatoException;
}
