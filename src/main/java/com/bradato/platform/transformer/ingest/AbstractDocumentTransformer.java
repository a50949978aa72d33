package com.bradato.platform.transformer.ingest;

import com.bradato.platform.MessageContext;
import com.bradato.platform.util.PlatformContext;
import com.bradato.platform.util.SystemEventPublisher;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.IndexWorkflowError;
import com.bradato.sdk.esb.MessageList;
import com.bradato.sdk.esb.ProcessingResult;
import com.bradato.sdk.esb.ProcessingResultCode;
import com.bradato.sdk.event.SystemEvent;
import com.bradato.sdk.ingest.BulkUpdate;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.DocumentMode;
import com.bradato.sdk.ingest.IndexMessage;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sysstate.SystemState;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the components of ingest workflows that work on documents. Document lists, bulk updates
 * and other index messages each have their own handler; by default each is passed on unchanged.
 * Subclasses that work document by document use {@link #processEachDocument(DocumentList, DocumentWork)},
 * which applies the document timeout and the failure policy, and removes failed and dropped
 * documents from the list.
 */
public abstract class AbstractDocumentTransformer extends IngestWorkflowComponent implements DocumentTransformer {

  /**
   * A single timer thread serves every instance, since its tasks only set a flag and interrupt. It
   * is a daemon thread so it never keeps the JVM alive.
   */
  private static final ScheduledExecutorService TIMEOUT_TIMER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
    @Override
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r, "document-timeout-timer");
      t.setDaemon(true);
      return t;
    }
  });

  /** Work done on one document. */
  protected interface DocumentWork {
    void process(IngestDocument doc) throws BradatoException;
  }

  /**
   * Any value of 0 or less means no limit, since the timer is only scheduled for values above 0.
   */
  private long documentTimeout = 0L;
  private boolean dropDocumentOnException = false;
  private boolean generateSystemEventOnDocumentTimeout = false;
  private SystemEventPublisher systemEventPublisher = null;

  @Override
  protected MessageList handleWorkflowMessage(MessageContext context, IndexMessage msg) throws BradatoException {
    if (msg instanceof DocumentList) {
      return processDocumentList((DocumentList) msg);
    } else if (msg instanceof BulkUpdate) {
      return processBulkUpdate((BulkUpdate) msg);
    }
    return handleNonDocumentMessage(msg);
  }

  /**
   * Handles a list of documents; by default the list is passed on unchanged.
   */
  @Override
  public MessageList processDocumentList(DocumentList docs) throws BradatoException {
    return new MessageList(docs.getClientId(), docs);
  }

  /**
   * Handles a bulk update; by default it is passed on unchanged.
   */
  @Override
  public MessageList processBulkUpdate(BulkUpdate msg) throws BradatoException {
    return new MessageList(msg.getClientId(), msg);
  }

  /**
   * Handles an index message that carries no documents (commit, optimize, ...); by default it is
   * passed on unchanged.
   */
  @Override
  public MessageList handleNonDocumentMessage(IndexMessage msg) throws BradatoException {
    return new MessageList(msg.getClientId(), msg);
  }

  /**
   * @return the document modes this component works on; documents in other modes pass it by
   */
  public Set<DocumentMode> getHandledModes() {
    return EnumSet.allOf(DocumentMode.class);
  }

  /**
   * Runs the work on each document of the list whose mode this component handles. A document
   * whose work throws is failed, or dropped when {@link #setDropDocumentOnException(boolean)} is
   * set; work that runs longer than the document timeout is interrupted and handed to
   * {@link #handleDocumentTimeout(IngestDocument, long, Exception, boolean)}. Failed and dropped
   * documents are taken out of the list.
   */
  protected void processEachDocument(DocumentList docs, DocumentWork work) {
    // Fetched once per list, so an override of getHandledModes is called once, not per document.
    Set<DocumentMode> modes = getHandledModes();
    PlatformContext ctx = PlatformContext.get();
    ProcessingResult result = ctx.getProcessingResult();
    for (IngestDocument doc : docs) {
      // Null entries and documents in unhandled modes get no result at all. A document with a null
      // mode is processed by every component.
      if (doc == null || (doc.getMode() != null && !modes.contains(doc.getMode()))) {
        continue;
      }
      // Set on both context and result so results the work records attach to this document.
      // Cleared in finally so they never carry over to the next one.
      ctx.setCurrentDocument(doc);
      result.setCurrentDocument(doc);
      SystemState.instance().startDocumentEvent(docs, getQualifiedComponentName(), doc);
      final long start = System.nanoTime();
      final AtomicBoolean timedOut = new AtomicBoolean(false);
      ScheduledFuture<?> timer = null;
      if (documentTimeout > 0) {
        // Captured here because the timer task runs on the timer thread, not the worker.
        final Thread worker = Thread.currentThread();
        timer = TIMEOUT_TIMER.schedule(new Runnable() {
          @Override
          public void run() {
            timedOut.set(true);
            worker.interrupt();
          }
        }, documentTimeout, TimeUnit.MILLISECONDS);
      }
      Exception error = null;
      try {
        work.process(doc);
      } catch (BradatoException | RuntimeException e) {
        error = e;
      } finally {
        if (timer != null) {
          // If the timer fires between the end of the work and this cancel, the document still
          // counts as timed out.
          timer.cancel(false);
          // Clearing the flag keeps a stale interrupt from aborting the next document's work or
          // later stages on this thread.
          if (timedOut.get()) {
            // the interrupt was meant for the work only
            Thread.interrupted();
          }
        }
        // Recorded even when the work threw or timed out, so every start event has a stop.
        SystemState.instance().stopDocumentEvent(docs, getQualifiedComponentName(), doc, System.nanoTime() - start);
        ctx.setCurrentDocument(null);
        result.setCurrentDocument(null);
      }
      // Measured after the cleanup, so the reported time includes it.
      long millis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
      // A timeout takes precedence over an error and over dropDocumentOnException. A timed-out
      // document is always failed, with the error passed as the cause.
      if (timedOut.get()) {
        handleDocumentTimeout(doc, millis, error, true);
      } else if (error != null) {
        if (dropDocumentOnException) {
          log.warn(IndexWorkflowError.DOCUMENT_ERROR, error, "Dropping document %s after an error", doc.getId());
          // A drop keeps only the message; a failure keeps the whole exception.
          result.drop(doc, error.getMessage());
        } else {
          result.fail(doc, error);
        }
      }
    }
    // Runs once, after the loop, so the list is not changed while it is being iterated. It also
    // removes documents the work itself recorded as failed or dropped.
    removeFinishedDocuments(docs, result);
  }

  /**
   * Takes the documents that failed or were dropped out of the list, so that they go no further.
   */
  protected static void removeFinishedDocuments(DocumentList docs, ProcessingResult result) {
    // Matched by id, so every entry sharing the id of a failed document is removed.
    Set<String> finished = new HashSet<String>();
    for (ProcessingResult.DocData dd : result.getDocData()) {
      if (dd.code == ProcessingResultCode.FAIL || dd.code == ProcessingResultCode.DROP) {
        finished.add(dd.docId);
      }
    }
    // Nothing to remove; this spares a pass over the list.
    if (finished.isEmpty()) {
      return;
    }
    for (Iterator<IngestDocument> it = docs.iterator(); it.hasNext();) {
      IngestDocument doc = it.next();
      // Null entries stay in the list.
      if (doc != null && finished.contains(doc.getId())) {
        it.remove();
      }
    }
  }

  /**
   * Called when the work on a document ran longer than the document timeout. The document is
   * failed and, if so configured, a system event is published.
   *
   * @param time how long the work ran, in milliseconds
   * @param e the exception the interrupted work ended with, or null
   * @param allowTimeout true if the work was interrupted because of the timeout
   */
  protected void handleDocumentTimeout(IngestDocument doc, long time, Exception e, boolean allowTimeout) {
    String msg = String.format("Processing of document %s by %s timed out after %d ms", doc.getId(), getQualifiedComponentName(), time);
    log.warn(IndexWorkflowError.DOCUMENT_ERROR, "%s", msg);
    // processEachDocument always passes true, so the warn-only path is reached only from subclass
    // calls.
    if (allowTimeout) {
      PlatformContext.get().getProcessingResult().fail(doc, IndexWorkflowError.DOCUMENT_ERROR, e, msg);
    } else {
      PlatformContext.get().getProcessingResult().warn(doc, IndexWorkflowError.DOCUMENT_ERROR, e, msg);
    }
    // Both the flag and a publisher are needed; without a publisher the flag has no effect.
    if (generateSystemEventOnDocumentTimeout && systemEventPublisher != null) {
      SystemEvent event = new SystemEvent(SystemEvent.Severity.SYS_WARN, "Ingestion", msg);
      event.addMetadata("component", getQualifiedComponentName());
      event.addMetadata("documentId", doc.getId());
      systemEventPublisher.publishSystemEvent(event);
    }
  }

  /**
   * @param value milliseconds a document may take in this component; 0 for no limit
   */
  public void setDocumentTimeout(long value) {
    this.documentTimeout = value;
  }

  /**
   * @param generateMessageResultsOnOk true to record results for the documents that passed without
   *          trouble as well
   */
  public void setGenerateMessageResultsOnOk(boolean generateMessageResultsOnOk) {
    // Sets the same flag as setAuditOkayResults, under another name.
    setAuditOkayResults(generateMessageResultsOnOk);
  }

  /**
   * @param dropDocumentOnException true to drop, rather than fail, a document whose processing
   *          throws
   */
  public void setDropDocumentOnException(boolean dropDocumentOnException) {
    this.dropDocumentOnException = dropDocumentOnException;
  }

  public void setGenerateSystemEventOnDocumentTimeout(boolean generateSystemEventOnDocumentTimeout) {
    this.generateSystemEventOnDocumentTimeout = generateSystemEventOnDocumentTimeout;
  }

  /**
   * Optional; without a publisher no timeout events are published.
   */
  @Autowired(required = false)
  public void setSystemEventPublisher(SystemEventPublisher systemEventPublisher) {
    this.systemEventPublisher = systemEventPublisher;
  }
}
