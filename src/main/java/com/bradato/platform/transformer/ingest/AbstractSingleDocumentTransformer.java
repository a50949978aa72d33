package com.bradato.platform.transformer.ingest;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.MessageList;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IngestDocument;

/**
 * A document transformer that works on each document of a list by itself.
 */
public abstract class AbstractSingleDocumentTransformer extends AbstractDocumentTransformer {

  /**
   * Works on one document, changing it in place. Record failures, drops and warnings in the
   * platform context's processing result, or throw to fail the document.
   */
  public abstract void processDocument(IngestDocument doc) throws BradatoException;

  @Override
  public MessageList processDocumentList(DocumentList docs) throws BradatoException {
    // Going through processEachDocument applies the mode filter, timeout and failure policy to
    // each call.
    processEachDocument(docs, new DocumentWork() {
      @Override
      public void process(IngestDocument doc) throws BradatoException {
        processDocument(doc);
      }
    });
    // Returns the same list, without the documents that failed or were dropped.
    return new MessageList(docs.getClientId(), docs);
  }
}
