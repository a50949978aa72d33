/*
 * Declares the three handlers of a document stage; AbstractDocumentTransformer's
 * handleWorkflowMessage picks one by message type, and each returns the messages to pass on.
 */
package com.bradato.platform.transformer.ingest;

import com.bradato.platform.transformer.Transformer;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.MessageList;
import com.bradato.sdk.ingest.BulkUpdate;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IndexMessage;

/**
 * A stage of an ingest workflow that transforms documents.
 */
public interface DocumentTransformer extends Transformer {

  MessageList processDocumentList(DocumentList docs) throws BradatoException;

  MessageList processBulkUpdate(BulkUpdate msg) throws BradatoException;

  /**
   * Gets each index message that is neither of the kinds above.
   */
  MessageList handleNonDocumentMessage(IndexMessage msg) throws BradatoException;
}
