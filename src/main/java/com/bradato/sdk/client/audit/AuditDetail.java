package com.bradato.sdk.client.audit;

import com.bradato.sdk.error.ErrorCode;
import com.bradato.sdk.esb.ProcessingResultCode;

import java.util.Date;
import java.util.UUID;

/**
 * One audit record: what happened to a document or message of a client, where and when. Records of
 * messages name the message class; records of documents don't.
 */
public interface AuditDetail {

    /**
     * @return the order of the record in the audit store
     */
    long getSequenceId();

    /**
     * The time the record was made.
     */
    Date getDate();

    /**
     * The client whose feeding the record belongs to.
     */
    UUID getClientId();

    /**
     * @return the document id, or the message id for messages
     */
    String getId();

    /**
     * @return the id following a document through the workflows
     */
    UUID getCorrelationId();

    /**
     * The outcome of processing, e.g. completed or dropped.
     */
    ProcessingResultCode getResultCode();

    /**
     * @return the class of the message, or null for documents
     */
    String getMessageClass();

    /**
     * The node and component where the record was made.
     */
    String getNode();

    String getComponent();

    /**
     * The error code, message and exception class describe a failure and may be null otherwise.
     */
    ErrorCode getErrorCode();

    String getErrorMessage();

    String getExceptionClass();

    /**
     * @return the id of the document this one was made from, or null
     */
    String getParentId();

    /**
     * @return the id of the first document of the chain this one was made from, or null
     */
    String getAncestorId();

    /**
     * The mode the document was fed in.
     */
    String getDocumentMode();
}
