package com.bradato.connector;

import com.bradato.connector.runtime.ExtraRunInfoPublisher;

/**
 * Allow the scanner to listen to details of the publisher.
 */
public interface ExternalPublisherMonitor extends ExtraRunInfoPublisher {

    /**
     * Sets the total number of documents published to AIE.
     */
    void setDocumentsPublished(long totalDocumentsSent);

}
