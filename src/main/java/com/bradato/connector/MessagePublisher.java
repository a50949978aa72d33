package com.bradato.connector;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.InputStreamBuilder;
import com.bradato.sdk.ingest.BulkUpdate;
import com.bradato.sdk.ingest.ContentPointer;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.search.query.Query;

import java.io.Closeable;
import java.util.UUID;

/**
 * Where a {@link Scanner} sends what it finds: documents, deletes and content. Closing the
 * publisher ends the crawl's messages.
 */
public interface MessagePublisher extends Closeable {

    /**
     * Takes any number of documents in one call; the signature also allows a call with none.
     */
    void feed(IngestDocument... docs) throws BradatoException;

    void delete(String... docIds) throws BradatoException;

    /**
     * Deletes the documents that the query finds through the query workflow.
     */
    void delete(String queryWorkflow, Query query) throws BradatoException;

    void bulkUpdate(BulkUpdate message) throws BradatoException;

    /**
     * Stores content for documents fed later.
     *
     * @return the pointer that documents carry to the content
     */
    ContentPointer put(String id, InputStreamBuilder in) throws BradatoException;

    /**
     * @return true if everything sent was processed within the timeout (milliseconds)
     */
    boolean waitForCompletion(long timeout) throws BradatoException;

    /**
     * @return the id the publisher's messages are sent under
     */
    UUID getClientId();

    String getIngestWorkflowName();

    /**
     * The workflow is not fixed at construction: it can change between sends, so
     * getIngestWorkflowName reports the current one.
     */
    void setIngestWorkflowName(String workflow);

    /**
     * @return whether the crawl was stopped: a scanner should then end its crawl
     */
    boolean isStopped();
}
