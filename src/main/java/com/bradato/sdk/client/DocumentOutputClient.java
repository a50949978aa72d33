package com.bradato.sdk.client;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.ingest.IngestDocument;

/**
 * Takes the documents a component makes and sends them on.
 */
public interface DocumentOutputClient {

    /**
     * Hands the document on; a failure is reported as a BradatoException.
     */
    void feed(IngestDocument doc) throws BradatoException;
}
