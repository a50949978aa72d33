package com.bradato.platform.util;

import com.bradato.platform.MessageContext;
import com.bradato.sdk.esb.ProcessingResult;
import com.bradato.sdk.ingest.IngestDocument;

/**
 * The state of the message being handled on the current thread: how it was delivered, the
 * results recorded for it and the document being worked on.
 */
public final class PlatformContext {

  /**
   * Each thread gets its own context on first use. Nothing here removes it, so values stay for the
   * next message on the same thread unless set again.
   */
  private static final ThreadLocal<PlatformContext> CURRENT = new ThreadLocal<PlatformContext>() {
    @Override
    protected PlatformContext initialValue() {
      return new PlatformContext();
    }
  };

  private MessageContext messageContext;
  private ProcessingResult processingResult;
  private IngestDocument currentDocument;

  private PlatformContext() {
  }

  /** @return the context of the current thread */
  public static PlatformContext get() {
    return CURRENT.get();
  }

  /**
   * @return the delivery context of the message being handled, or a context for asynchronous
   *         sends when no message is being handled
   */
  public MessageContext getMessageContext() {
    if (messageContext == null) {
      // A new context is made on each call and never stored, so changes made to it are lost.
      return new MessageContext(null, false);
    }
    return messageContext;
  }

  public void setMessageContext(MessageContext messageContext) {
    this.messageContext = messageContext;
  }

  /**
   * @return the results recorded for the message being handled; outside of any message a result
   *         is made that nobody reads
   */
  public ProcessingResult getProcessingResult() {
    if (processingResult == null) {
      // Once made, this result is kept and returned by later calls until another result is set.
      processingResult = new ProcessingResult(null, null);
    }
    return processingResult;
  }

  public void setProcessingResult(ProcessingResult processingResult) {
    this.processingResult = processingResult;
  }

  /** @return the document being worked on, or null */
  public IngestDocument getCurrentDocument() {
    return currentDocument;
  }

  public void setCurrentDocument(IngestDocument currentDocument) {
    this.currentDocument = currentDocument;
  }
}
