package com.bradato.esb.audit;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.audit.AuditDetail;
import com.bradato.sdk.client.audit.AuditWriterApi;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.ProcessingResult;
import com.bradato.sdk.esb.ProcessingResultCode;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Writes the audit records of the messages and documents passing through the node: what was
 * created, completed, dropped, failed, lost and refed. While batching runs, records are queued and
 * written by a background thread; otherwise they are written at once.
 */
public final class AuditUtils {

  private static final BradatoLogger log = BradatoLogger.getLogger(AuditUtils.class);

  /** Milliseconds the batching thread waits for more records before it writes what it has. */
  private static final long BATCH_WAIT_MILLIS = 250L;
  /** The largest number of records written in one go. */
  private static final int BATCH_SIZE = 1000;

  /**
   * Counts documents recorded by create and documents added through incrementDocCount.
   */
  private static final AtomicLong createdDocCount = new AtomicLong();
  private static final Map<UUID, String> clientNames = new ConcurrentHashMap<UUID, String>();
  private static final LinkedBlockingQueue<AuditDetail> pending = new LinkedBlockingQueue<AuditDetail>();
  /**
   * Guarded by the class lock. The batching flag is volatile because submit reads it without the
   * lock.
   */
  private static Thread batcher = null;
  private static volatile boolean batching = false;

  private AuditUtils() {
  }

  // -------------------------------------------------------------------------------------------
  // batching

  /** Starts writing audit records in the background. */
  public static synchronized void startAuditBatching() {
    // While a thread runs, a second start does nothing.
    if (batcher != null) {
      return;
    }
    batching = true;
    batcher = new Thread(new Runnable() {
      @Override
      public void run() {
        // Once batching is off, the loop still runs until the queue is empty, so queued records
        // are written before the thread ends.
        while (batching || !pending.isEmpty()) {
          try {
            // The timeout makes the loop look at the flag at least every 250 ms when nothing
            // arrives.
            AuditDetail first = pending.poll(BATCH_WAIT_MILLIS, TimeUnit.MILLISECONDS);
            if (first == null) {
              continue;
            }
            List<AuditDetail> batch = new ArrayList<AuditDetail>();
            batch.add(first);
            // The first record plus at most 999 drained gives at most 1000 per write.
            pending.drainTo(batch, BATCH_SIZE - 1);
            write(batch);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            break;
          }
        }
      }
    }, "audit-batcher");
    // A daemon thread does not keep the JVM alive at exit.
    batcher.setDaemon(true);
    batcher.start();
  }

  /** Stops the background writing, after the queued records are written. */
  public static void stopAuditBatching() {
    Thread t;
    // Cleared under the lock, so a start right after this one starts a new thread.
    synchronized (AuditUtils.class) {
      t = batcher;
      batcher = null;
      batching = false;
    }
    if (t != null) {
      try {
        // Waits at most 10 seconds. Whatever is still queued after that, or added while stopping,
        // is written below by the caller's thread.
        t.join(10000L);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    List<AuditDetail> rest = new ArrayList<AuditDetail>();
    pending.drainTo(rest);
    write(rest);
  }

  private static void submit(AuditDetail detail) {
    if (detail == null) {
      return;
    }
    if (batching) {
      pending.add(detail);
    } else {
      List<AuditDetail> one = new ArrayList<AuditDetail>(1);
      one.add(detail);
      write(one);
    }
  }

  private static void write(List<AuditDetail> details) {
    if (details.isEmpty()) {
      return;
    }
    AuditWriterApi writer;
    try {
      // Looked up for each batch. When the store is unavailable the batch is dropped with a
      // warning, not queued again.
      writer = ServiceFactory.getService(AuditWriterApi.class);
    } catch (BradatoException e) {
      log.warn(PlatformError.SERVICE_CREATION_FAILURE, e, "Audit store not available, %d audit records not written", details.size());
      return;
    }
    // Written one at a time, so a failing record loses only itself.
    for (AuditDetail d : details) {
      try {
        writer.audit(d);
      } catch (BradatoException | RuntimeException e) {
        log.warn(PlatformError.FAILED_WRITE, e, "Could not write audit record %s of client %s", d,
            clientName(d.getClientId()));
      }
    }
  }

  // -------------------------------------------------------------------------------------------
  // records

  /**
   * Names a client in the log messages about its audit records.
   */
  public static void registerClientName(UUID clientId, String name) {
    if (clientId != null && name != null) {
      clientNames.put(clientId, name);
    }
  }

  /**
   * Falls back to the id's text, which is "null" for a null id.
   */
  private static String clientName(UUID clientId) {
    String name = clientId == null ? null : clientNames.get(clientId);
    return name == null ? String.valueOf(clientId) : name;
  }

  /** Counts documents fed to the node without an audit record of their own. */
  public static void incrementDocCount(int n) {
    createdDocCount.addAndGet(n);
  }

  /** @return the number of documents fed to the node since it started */
  public static long getCreatedDocCount() {
    return createdDocCount.get();
  }

  /**
   * Records the documents of a list as created by a component, giving each a new correlation id.
   *
   * @param parentId the id of the message the documents came from, or null
   * @return the records written, so that they can be rolled back
   */
  public static List<AuditDetail> create(DocumentList docs, String componentName, String parentId) {
    List<AuditDetail> res = new ArrayList<AuditDetail>();
    for (IngestDocument doc : docs) {
      // Set on the document itself, so later records for it share this correlation id.
      if (doc.getCorrelationId() == null) {
        doc.setCorrelationId(UUID.randomUUID());
      }
      AuditDetail d = new AuditDetailBuilder().clientId(docs.getClientId()).id(doc.getId()).correlationId(doc.getCorrelationId())
          .resultCode(ProcessingResultCode.CREATED).node(Platform.instance.getNodeName()).component(componentName)
          .parentId(parentId).documentMode(doc.getMode() == null ? null : doc.getMode().toString()).build();
      submit(d);
      res.add(d);
      // Counted here as well, so incrementDocCount is only for documents that do not pass through
      // create.
      createdDocCount.incrementAndGet();
    }
    return res;
  }

  /**
   * Records a message as created by a component.
   *
   * @param parentId the id of the message it came from, or null
   * @return the record written
   */
  public static AuditDetail create(String componentName, PlatformMessage msg, String parentId) {
    AuditDetail d = new AuditDetailBuilder().clientId(msg.getClientId())
        .id(msg.getMessageId() == null ? null : msg.getMessageId().toString()).messageClass(msg.getClass().getName())
        .resultCode(ProcessingResultCode.CREATED).node(Platform.instance.getNodeName()).component(componentName)
        .parentId(parentId).build();
    submit(d);
    return d;
  }

  /**
   * Closes records of creation whose messages never left the node: each is recorded as failed
   * with the error, or as dropped when there is no error.
   */
  public static void rollback(List<AuditDetail> created, BradatoException e) {
    for (AuditDetail c : created) {
      // The node is this node, not the one that made the creation record.
      AuditDetailBuilder b = new AuditDetailBuilder().from(c).node(Platform.instance.getNodeName());
      if (e != null) {
        b.resultCode(ProcessingResultCode.FAIL).error(e.getErrorCode(), e.getOriginalMessage(), e.getClass().getName());
      } else {
        b.resultCode(ProcessingResultCode.DROP);
      }
      submit(b.build());
    }
    // Clears the caller's list, so a second rollback of the same list records nothing.
    created.clear();
  }

  /**
   * Records the outcome a component recorded for a message and its documents. Documents of the
   * input that got no outcome are recorded as passed when {@code auditOkayResults} is set.
   *
   * @param input the message the component handled, or null
   * @param output what the component passed on, or null
   */
  public static void audit(PlatformMessage input, ProcessingResult result, boolean auditOkayResults, PlatformMessage output) {
    if (result == null) {
      return;
    }
    String node = Platform.instance.getNodeName();
    // The result's client id wins; the input's is used only when the result has none.
    UUID clientId = result.getClientId() != null ? result.getClientId() : input == null ? null : input.getClientId();
    // Documents with an outcome of their own are not recorded again as OK below. An id repeated in
    // the input without an outcome is recorded OK once per copy.
    Set<String> seen = new HashSet<String>();
    for (ProcessingResult.DocData dd : result.getDocData()) {
      seen.add(dd.docId);
      submit(new AuditDetailBuilder().clientId(clientId).id(dd.docId).correlationId(dd.correlationId).resultCode(dd.code)
          .node(node).component(result.getComponent()).documentMode(dd.documentMode)
          .error(dd.errorCode, dd.errorMessage, dd.exceptionClass).build());
    }
    for (ProcessingResult.MsgData md : result.getMsgData()) {
      submit(new AuditDetailBuilder().clientId(clientId).id(md.messageId == null ? null : md.messageId.toString())
          .messageClass(md.messageClass).resultCode(md.code).node(node).component(result.getComponent())
          .error(md.errorCode, md.errorMessage, md.exceptionClass).build());
    }
    if (auditOkayResults && input instanceof DocumentList) {
      for (IngestDocument doc : (DocumentList) input) {
        if (!seen.contains(doc.getId())) {
          submit(new AuditDetailBuilder().clientId(clientId).id(doc.getId()).correlationId(doc.getCorrelationId())
              .resultCode(ProcessingResultCode.OK).node(node).component(result.getComponent())
              .documentMode(doc.getMode() == null ? null : doc.getMode().toString()).build());
        }
      }
    }
  }

  /**
   * Records that a lost message is fed again.
   *
   * @return the refeed record
   */
  public static AuditDetail refeed(AuditDetail lost) {
    // The error is cleared so the refeed record does not carry the error of the loss.
    AuditDetail d = new AuditDetailBuilder().from(lost).resultCode(ProcessingResultCode.REFEED)
        .node(Platform.instance.getNodeName()).error(null, null, null).build();
    submit(d);
    return d;
  }

  /**
   * Records that the message of a record is lost. Nothing is recorded for a null record.
   *
   * @param e the error that made it lost, or null
   */
  public static void lost(AuditDetail detail, Exception e) {
    if (detail == null) {
      return;
    }
    AuditDetailBuilder b = new AuditDetailBuilder().from(detail).resultCode(ProcessingResultCode.LOST)
        .node(Platform.instance.getNodeName());
    if (e != null) {
      // Exceptions without an error code are recorded as UNHANDLED_EXCEPTION with getMessage,
      // while drop and rollback use the original message of a BradatoException.
      b.error(e instanceof BradatoException ? ((BradatoException) e).getErrorCode() : PlatformError.UNHANDLED_EXCEPTION,
          e.getMessage(), e.getClass().getName());
    }
    submit(b.build());
  }

  /**
   * Records that the message of a record was dropped for the given reason.
   */
  public static void drop(AuditDetail detail, BradatoException e) {
    if (detail == null) {
      return;
    }
    AuditDetailBuilder b = new AuditDetailBuilder().from(detail).resultCode(ProcessingResultCode.DROP)
        .node(Platform.instance.getNodeName());
    if (e != null) {
      b.error(e.getErrorCode(), e.getOriginalMessage(), e.getClass().getName());
    }
    submit(b.build());
  }
}
