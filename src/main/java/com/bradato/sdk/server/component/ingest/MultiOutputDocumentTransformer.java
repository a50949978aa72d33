package com.bradato.sdk.server.component.ingest;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.DocumentOutputClient;
import com.bradato.sdk.ingest.IngestDocument;

/**
 * Makes any number of documents (e.g. the entries of an archive) from each document.
 */
public interface MultiOutputDocumentTransformer extends BaseDocumentTransformer {

    /**
     * Processes a document, sending each document it makes to out.
     */
    void process(IngestDocument doc, DocumentOutputClient out) throws BradatoException;
}
