package com.bradato.sdk.server.component.ingest;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.ingest.IngestDocument;

/**
 * Changes each document in place.
 */
public interface DocumentModifyingTransformer extends BaseDocumentTransformer {

    /**
     * @return false to drop the document
     */
    boolean processDocument(IngestDocument doc) throws BradatoException;
}
