package com.bradato.service;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;

/**
 * The ingestion service, as its clients see it: it takes index messages (documents, deletes,
 * commits, ...) whose workflow queue names the ingest workflow. The ingest service of a node
 * registers it under this interface's name; {@link com.bradato.client.ContentFeeder} sends
 * through it.
 */
public interface IngestApi {

    /**
     * Hands a message to the ingestion service.
     *
     * @param message an index message with its client id, message id and workflow queue set
     * @throws BradatoException if the service refuses or can not be reached
     */
    void sendMessage(PlatformMessage message) throws BradatoException;
}
