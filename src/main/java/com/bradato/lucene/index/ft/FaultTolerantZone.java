/*
 * Wraps a Zone so that document adds, partial updates, deletes by id and deletes by Query are
 * first applied to the wrapped zone and then appended to a TransactionLog, letting changes not yet
 * checkpointed be replayed after a restart. valueOf returns the wrapper only when the zone config
 * enables the log and the core opens transaction storage, and returns the plain zone otherwise.
 * The expected order is startReceiving, which scans the log and records how many bytes await
 * replay, then recover, which replays them through an inner receiver. Commit, optimize and
 * checkpoint calls then roll the log so files made obsolete by a durable zone state are deleted.
 * The recovery counters are shared between recover, the receiver and getStatus.
 */
package com.bradato.lucene.index.ft;

import com.bradato.admin.api.IndexZoneStatus;
import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.index.CommitVersion;
import com.bradato.lucene.index.DeleteQuery;
import com.bradato.lucene.index.IndexCore;
import com.bradato.lucene.index.IndexRole;
import com.bradato.lucene.index.Zone;
import com.bradato.lucene.index.ZoneConfig;
import com.bradato.lucene.index.ZoneContext;
import com.bradato.lucene.index.ZoneVersion;
import com.bradato.lucene.index.document.DocumentFeedback;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.lucene.store.BradatoDirectory;
import com.bradato.lucene.store.TransactionStorage;
import com.bradato.lucene.util.Closeables;
import com.bradato.platform.engine.EngineDef;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.ingest.Commit;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.Optimize;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.server.component.ingest.ProcessingFeedbackDocumentTagger;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.util.BytesRef;

/**
 * Zone wrapper that adds fault-tolerance via a transaction log
 *
 */
public class FaultTolerantZone implements Zone {

  /**
   * Multiplier that turns the configured buffer size into bytes for maxLogSize.
   */
  private static final long MB = 1024L * 1024L;

  private static final BradatoLogger log = BradatoLogger.getLogger(FaultTolerantZone.class);

  /**
   * Sub-path passed to openTransactionStorage to locate this zone's log files.
   */
  public static final String FT_PATH = "ft";

  private final Zone zone;

  private final TransactionLog tlog;

  private final String componentName;

  private final ProcessingFeedbackDocumentTagger feedbackTagger;

  private final QueryRegistry deleteQueryFactory;

  /**
   * Volatile so that getStatus, possibly called from another thread, sees the flag while recover
   * runs.
   */
  private volatile boolean recovering = false;

  /**
   * Byte threshold for flushLog; for example a configured buffer size of 64 gives 64 * 1048576 =
   * 67108864 bytes.
   */
  private final long maxLogSize;

  /**
   * Atomic so that status readers see current values while replay updates them from the receiver.
   */
  private final AtomicLong recoverySize = new AtomicLong();
  private final AtomicLong recoveryProgress = new AtomicLong();
  private final AtomicLong recoveryOps = new AtomicLong();
  private final AtomicLong recoveryTime = new AtomicLong();


  public static Zone valueOf(IndexCore core, Zone zone) {

    ZoneConfig config = zone.getConfig();
    if (config.isTransactionLog()) {

      EngineDef replica = core.getEngineDef();

      TransactionStorage store = core.getIndexStorage().openTransactionStorage(replica,
          config.namespace(), config.name(), FT_PATH);
      // A null store leaves the zone unwrapped, with no logging at all.
      if (store != null) {
        return new FaultTolerantZone(core, zone, new TransactionLog(config, store, "log"));
      }
    }
    return zone;
  }

  private FaultTolerantZone(IndexCore core, Zone zone, TransactionLog tlog) {
    this.zone = zone;
    this.tlog = tlog;
    this.componentName = core.getEngine().getComponentName();
    this.feedbackTagger = core.getEngine().getFeedbackTagger();
    this.deleteQueryFactory = core.getDeleteQueryFactory();
    this.maxLogSize = zone.getConfig().getTransactionLogBufferSize() * MB;
  }

  @Override
  public boolean isFaultTolerant() {
    return true;
  }

  @Override
  public ZoneConfig getConfig() {
    return zone.getConfig();
  }

  @Override
  public Zone lockReader() {
    return zone.lockReader();
  }

  @Override
  public void unlockReader() {
    zone.unlockReader();
  }

  @Override
  public Zone lockWriter() throws BradatoIOException {
    return zone.lockWriter();
  }

  @Override
  public void unlockWriter() {
    zone.unlockWriter();
  }

  @Override
  public String getName() {
    return zone.getName();
  }

  @Override
  public boolean isRealTime() {
    return zone.isRealTime();
  }

  @Override
  public CommitVersion getVersion(IndexRole role) {
    return zone.getVersion(role);
  }

  @Override
  public boolean containsVersion(CommitVersion major, CommitVersion minor) {
    return zone.containsVersion(major, minor);
  }

  @Override
  public BradatoDirectory getPartition() {
    return zone.getPartition();
  }

  @Override
  public BradatoDirectory getRealTimeFields() {
    return zone.getRealTimeFields();
  }

  @Override
  public IndexZoneStatus getStatus() {
    IndexZoneStatus status = zone.getStatus();
    status.setRecovering(recovering);
    status.setRecoverySize(recoverySize.get());
    status.setRecoveryProgress(recoveryProgress.get());
    status.setRecoveryOps(recoveryOps.get());
    status.setRecoveryTime(recoveryTime.get());
    // The reported index size includes the memory held by the log storage.
    status.setIndexSize(status.getIndexSize() + tlog.getStorage().ramBytesUsed());
    return status;
  }

  @Override
  public long numDocs() {
    return zone.numDocs();
  }

  @Override
  public int segments() {
    return zone.segments();
  }

  @Override
  public int deprecatedSegments() {
    return zone.deprecatedSegments();
  }

  @Override
  public boolean isVisible() {
    return zone.isVisible();
  }

  @Override
  public ZoneContext startReceiving(ZoneVersion commit) throws IOException {
    // Counters are reset here because initialize rebuilds the list of pending log files that
    // recover later replays, and returns their total size.
    recoveryOps.set(0);
    recoveryTime.set(0);
    recoveryProgress.set(0);
    recoverySize.set(tlog.initialize());
    return zone.startReceiving(commit);
  }

  @Override
  public void recover() throws IOException {
    // The flag is cleared in finally, so a failed replay does not leave the zone reported as
    // recovering.
    recovering = true;
    try {
      long total = recoverySize.get();
      if (total > 0) {
        log.info("Starting recovery for zone %s (%s)", getName(), LuceneUtils.formatBytes(total));
      }
      FaultTolerantReceiver recv = new FaultTolerantReceiver();
      // The receiver writes to the wrapped zone directly rather than through this wrapper, so
      // replayed operations are not appended to the log a second time.
      tlog.recover(recv);
      long ops = recoveryOps.get();
      // Only when something was replayed is the zone checkpointed, making the replayed changes
      // durable and letting the replayed log files be deleted.
      if (ops > 0) {
        recoveryTime.set(System.currentTimeMillis() - recv.startTime);
        checkpoint();
        log.info("Recovered %d ops for zone %s in %dms", ops, getName(), recoveryTime.get());
      }
      // Progress is forced to the total so status shows completion even when no frames were read.
      recoveryProgress.set(recoverySize.get());
    } finally {
      recovering = false;
    }
  }

  @Override
  public ZoneContext reopen(ZoneVersion commit) throws IOException {
    return zone.reopen(commit);
  }

  @Override
  public void update(DocumentFeedback feedback, BytesRef id, IngestDocument source, boolean create) throws IOException {
    // The zone is updated before the log is written, so an operation that the zone rejects with an
    // exception is never logged.
    zone.update(feedback, id, source, create);
    tlog.addDocument(id, source);
  }

  @Override
  public void partialUpdate(DocumentFeedback feedback, BytesRef id, IngestDocument source)
      throws IOException {
    zone.partialUpdate(feedback, id, source);
    tlog.addDocument(id, source);
  }

  @Override
  public void delete(BytesRef id) throws IOException {
    zone.delete(id);
    tlog.deleteDocument(id);
  }

  @Override
  public void delete(Query source, BradatoQuery query) throws IOException {
    zone.delete(source, query);
    tlog.deleteByQuery(source);
  }

  @Override
  public void delete(DeleteQuery query) throws IOException {
    zone.delete(query);
  }

  @Override
  public void deleteAll() throws IOException {
    // The current log file is closed before the clear, and every earlier file is removed only
    // after the zone checkpoint has stored the empty state, so cleared documents cannot be
    // replayed.
    long checkpointId = tlog.prepareCheckpoint();
    zone.deleteAll();
    zone.checkpoint();
    tlog.checkpoint(checkpointId);
  }

  @Override
  public void stopReceiving() {
    try {
      zone.stopReceiving();
    } finally {
      Closeables.close(tlog);
    }
  }

  @Override
  public boolean shouldProcess(List<String> zones) {
    return zone.shouldProcess(zones);
  }

  @Override
  public ZoneContext commit(Commit commit) throws IOException {
    // Minus one makes tlog.checkpoint a no-op, because it ignores ids of zero or less; only a full
    // COMMIT aimed at this zone rolls the log.
    long checkpointId = -1;
    if (commit.getMode() == Commit.CommitMode.COMMIT && shouldProcess(commit.getZones())) {
      checkpointId = tlog.prepareCheckpoint();
    }

    ZoneContext context = zone.commit(commit);
    // Runs only after zone.commit returns normally, so if the commit throws, the log files it
    // would have covered are kept.
    tlog.checkpoint(checkpointId);

    return context;
  }

  @Override
  public ZoneContext optimize(Optimize message) throws IOException {
    // Same scheme as commit: the log rolls only when the optimize targets this zone.
    long checkpointId = -1;
    if (shouldProcess(message.getZones())) {
      checkpointId = tlog.prepareCheckpoint();
    }

    ZoneContext context = zone.optimize(message);
    tlog.checkpoint(checkpointId);

    return context;
  }

  @Override
  public void flushLog() {
    try {
      // A positive id comes back only when the open file has grown past maxLogSize; for example,
      // with a 64 MB limit a 10 MB file yields -1 and nothing happens. A failed sync also yields
      // -1.
      long checkpointId = tlog.prepareCheckpoint(maxLogSize);
      if (checkpointId > 0) {
        log.info("Checkpointing zone %s", getName());
        zone.checkpoint();
        tlog.checkpoint(checkpointId);
      }
    } catch (IOException e) {
      // Failures are logged rather than thrown, so a periodic flush cannot break the caller.
      log.error(IndexEngineError.LOG_WRITE_ERROR, e, "Failed to checkpoint zone %s: %s", getName(), e.getMessage());
    }
  }

  @Override
  public void checkpoint() throws IOException {
    log.info("Checkpointing zone %s", getName());
    // Unlike flushLog, this rotates whatever has been written, regardless of size.
    long checkpointId = tlog.prepareCheckpoint();
    zone.checkpoint();
    tlog.checkpoint(checkpointId);
  }

  @Override
  public void close() {
    zone.close();
  }

  @Override
  public void shutdown() {
    zone.shutdown();
  }

  /**
   * Applies each replayed frame to the wrapped zone, then advances the shared recovery counters.
   */
  private final class FaultTolerantReceiver implements TransactionReceiver {

    private final long startTime;

    public FaultTolerantReceiver() {
      startTime = System.currentTimeMillis();
    }

    /**
     * The value passed in is an absolute byte offset across all log files, so it can be compared
     * directly with recoverySize.
     */
    private void progress(long progress) {
      recoveryOps.incrementAndGet();
      recoveryProgress.set(progress);
      recoveryTime.set(System.currentTimeMillis() - startTime);
    }

    @Override
    public void add(long progress, BytesRef id, IngestDocument doc) throws IOException {
      // A fresh feedback object is built for each replayed document.
      DocumentFeedback feedback = new DocumentFeedback(componentName, feedbackTagger, doc);
      switch (doc.getMode()) {
        case ADD:
          zone.update(feedback, id, doc, false);
          break;
        case CREATE:
          zone.update(feedback, id, doc, false);
          break;
        case PARTIAL:
          zone.partialUpdate(feedback, id, doc);
          break;
        case PARTIAL_APPEND_VALUES:
          zone.partialUpdate(feedback, id, doc);
          break;
        case PARTIAL_REMOVE_VALUES:
          zone.partialUpdate(feedback, id, doc);
          break;
        // Modes not listed here are not applied to the zone, but they are still counted by the
        // progress call below.
        default:
          break;
      }
      progress(progress);
    }

    @Override
    public void delete(long progress, BytesRef id) throws IOException {
      zone.delete(id);
      progress(progress);
    }

    @Override
    public void delete(long progress, Query query) throws IOException {
      zone.delete(query, deleteQueryFactory.convert(query, null));
      progress(progress);
    }

  }
}
