package com.bradato.lucene.index;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.cache.CacheCore;
import com.bradato.lucene.schema.IndexSchema;
import com.bradato.lucene.store.BradatoDirectory;
import com.bradato.sdk.Version;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.ingest.Optimize;
import com.bradato.util.BradatoLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.index.BradatoIndexWriter;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.store.AlreadyClosedException;

/**
 * Manages a single Lucene index.
 */
public abstract class Indexer {

  public static final String AIE_VERSION = "aie.version";

  protected final BradatoLogger log = BradatoLogger.getLogger(getClass());

  /**
   * Container for cached stats that are updated lazily.
   */
  protected final Statistics statistics = new Statistics();

  protected final IndexRole role;
  protected final ZoneConfig config;
  private final int optimizeMaxSegments;
  protected final IndexSchema schema;
  private final boolean backgroundOptimize;
  protected volatile BradatoIndexWriter writer;
  protected ZoneReader reader;
  protected final BradatoInfoStream infoStream;
  protected final IndexCore core;
  private final long flushInterval;
  /**
   * Both times start at zero so the first eligible maybeFlush call only sets the schedule and does
   * not flush.
   */
  private final AtomicLong nextFlushTime = new AtomicLong(0L), lastFlushTime = new AtomicLong(0L);


  protected Indexer(final ZoneConfig config,
      final IndexCore core,
      final IndexRole role) {
    this.core = core;
    this.schema = core.getSchema();
    this.config = config;
    this.role = role;
    this.infoStream = new BradatoInfoStream(core.getEngine().getComponentName(),
        config.fqn(), role);

    this.backgroundOptimize = config.isBackgroundOptimize();
    this.optimizeMaxSegments = config.getOptimizeMaxSegments();
    this.flushInterval = config.getFlushInterval();
  }

  /** Gets the caches used in this indexer. */
  public abstract CacheCore caches();

  /**
   * Get the {@link BradatoIndexWriter} that provides readers on demand.
   * This is used for real-time indexing.
   */
  protected abstract BradatoIndexWriter getReaderPool();

  protected abstract BradatoDirectory getDirectory();



  public long numDocs() {
    return statistics.numDocs();
  }

  public int deprecatedSegments() {
    return statistics.deprecatedSegments();
  }

  public int segments() {
    return this.statistics.segments;
  }

  /**
   * An explicit FOREGROUND or BACKGROUND mode wins; any other mode falls back to the zone's
   * background optimize setting.
   */
  protected boolean doWait(final Optimize message) {
    switch (message.getBackgroundMode()) {
      case FOREGROUND:
        return true;
      case BACKGROUND:
        return false;

      default:
        return !this.backgroundOptimize;
    }
  }

  /**
   * Return the IndexCommit for the given version - if null or doesn't existing in the index,
   * return null.
   *
   * @param version the version to find
   * @return the IndexCommit
   * @throws IOException on errors
   */
  private IndexCommit getCommit(CommitVersion version) throws IOException {
    if (version != null) {
      try {
        BradatoDirectory dir = getDirectory();

        // check the current index, if it matches - don't load anything and return null
        SegmentInfos latest = SegmentInfos.readLatestCommit(dir);
        if (version.compareTo(latest) == 0) {
          // no problem, the index will be opened later with an NRT reader
          return null;
        }
        long currentGen = latest.getGeneration();

        // if it doesn't match, then look through the older commits in the index
        String files[] = dir.listAll();
        for (String fileName : files) {
          if (fileName.startsWith("segments")) {
            // Only generations older than the latest are scanned, because the latest was already
            // compared above.
            if (SegmentInfos.generationFromSegmentsFileName(fileName) < currentGen) {
          try {
                SegmentInfos infos = SegmentInfos.readCommit(dir, fileName);
                if (version.compareTo(infos) == 0) {
                  return new BradatoIndexCommit(infos, dir);
            }
          } catch (FileNotFoundException fnfe) {
            // this must have disappeared between the listAll and now
            // just catch and continue
          }
        }
      }
        }
        // can't be found, just return null
        return null;
      } catch (FileNotFoundException fnfe) {
        // no problem, there isn't a committed index so just return nulls
        return null;
      }
    }

    return null;
  }

  protected ZoneReader openIndexReader() throws IOException {
    return openIndexReader(null);
  }

  /**
   * Open a new IndexReader for the given commit version, or for the latest state if none is given.
   *
   * @throws IOException
   */
  protected ZoneReader openIndexReader(CommitVersion commitVersion) throws IOException {
    final IndexCommit commit = getCommit(commitVersion);
    final BradatoIndexWriter pool = getReaderPool();
    if (pool != null && commit == null) {
      if (reader != null) {
        return reader.reopen(pool);
      } else {
        return newZoneReader(LuceneUtils.getReader(getClass(), pool));
      }
    } else {
      if (reader != null) {
        try {
          // If the old reader is already closed, it is returned unchanged only when the on-disk
          // commit version still equals the reader's version; otherwise a fresh reader is opened
          // below.
          return reader.reopen(commit);
        } catch (AlreadyClosedException ace) {
          // if it is an unchanged DirectoryReader, then return it
          if (reader.reader instanceof DirectoryReader) {
            // however, we need to know if the file was modified since the last read
            SegmentInfos infos = SegmentInfos.readLatestCommit(getDirectory());
            if (infos.getVersion() == ((DirectoryReader)reader.reader).getVersion()) {
              return reader;
            }
          }
        }
      }
      if (commit != null) {
        return newZoneReader(LuceneUtils.getReader(getClass(), commit));
      } else {
        return newZoneReader(LuceneUtils.getReader(getClass(), getDirectory()));
      }
    }
  }

  /**
   * Called by subclasses whenever initially opening an index or when the system decides to
   * create everything new.
   * @param value to set as the index reader
   * @throws IOException
   */
  protected final void setIndexReader(DirectoryReader value) throws IOException {
    this.reader = newZoneReader(value);

    this.statistics.update(value);
  }

  protected final ZoneReader newZoneReader(final DirectoryReader value) throws IOException {
    return ZoneReader.open(config.fqn(), this.role, this.caches(), value);
  }

  /**
   * Called by subclasses when the new index has been opened as a result of a commit or flush.
   * @param value
   * @throws IOException
   */
  protected final void setIndexReader(final ZoneReader value) throws IOException {
    this.reader = value;

    this.statistics.update(value);
  }

  protected final class IndexerDeletionPolicy extends BradatoDeletionPolicy {

    public IndexerDeletionPolicy(IndexCommitDeleter deleter) {
      super(deleter);
    }

    @Override
    public ZoneConfig getZone() {
      return Indexer.this.config;
    }

    @Override
    public IndexRole getRole() {
      return Indexer.this.role;
    }

    @Override
    public void deleteUnusedFiles() {
      // The writer is read once into a local so the background task keeps using it even if the
      // field is cleared by stopReceiving.
      final BradatoIndexWriter w = Indexer.this.writer;
      if (w != null) {
        core.submit(new Runnable() {
          @Override
          public void run() {
        Indexer.this.log.debug("Deleting Unused Files For Index %s/%s", config.fqn(), role);
            try {
          w.deleteUnusedFiles();
        } catch (IOException ex) {

              Indexer.this.log.warn(IndexEngineError.DELETE_UNUSED_FILES_ERROR, ex, "Failed to delete unused index files for index %s/%s.", config.fqn(), role);
        }

      }
        });

      }
    }
  }

  /**
   * Upgrade the index segments.
   *
   * @param waitForMerges Wait for merges to occur
   * @throws IOException
   */
  protected final void doUpgrade(boolean waitForMerges) throws IOException {
    // Each writer operation below follows the same pattern: cache() snapshots counts and drops the
    // writer reference so statistics calls during the operation return cached values, and
    // restore() reattaches the writer even when the operation throws.
    this.statistics.cache();
    try {
    this.writer.upgrade(waitForMerges);
    } finally {
      this.statistics.restore(this.writer);
    }
  }

  /**
   * Checks whether enough time has passed for a flush to occur and if so,
   * runs one.  Returns true if a flush was performed, false otherwise.
   *
   * @throws IOException
   */
  protected final boolean maybeFlush() throws IOException {
    if (this.flushInterval > 0L) {
      final long startTime = System.currentTimeMillis();
      final long nextTime = this.nextFlushTime.get();
      final long lastTime = this.lastFlushTime.get();
      // Flushes only after the scheduled time has passed; the compareAndSet on lastFlushTime lets
      // exactly one of several racing threads run it.
      if (lastTime <= nextTime && startTime > nextTime) {
        // only one thread can actually perform the flush!
        if (this.lastFlushTime.compareAndSet(lastTime, startTime)) {
          try {
            // the first eligible call only establishes the schedule
            if (lastTime > 0L) {
              final String previousComponent = this.core.getEngineDef().setLoggerComponentName();
              try {
                this.log.debug("starting FLUSH of zone %s (last flush %dms ago)", this.config.fqn(), startTime - lastTime);
                this.doFlush();
                this.log.debug("finished FLUSH of zone %s in %dms", this.config.fqn(), System.currentTimeMillis() - startTime);
                return true;
              } finally {
                // restore the logger component name
                this.core.getEngineDef().setLoggerComponentName(previousComponent);
              }
            }
          } finally {
            // establish the next time for the flush
            this.nextFlushTime.set(System.currentTimeMillis() + this.flushInterval);
          }
        }
      }
    }
    return false;
  }

  /**
   * Flush changes to disk.
   *
   * @throws IOException
   */
  protected final void doFlush() throws IOException {
    this.statistics.cache();
    try {
    this.writer.flush();
    } finally {
      this.statistics.restore(this.writer);
    }

  }

  /**
   * Expunge deletes from the index.
   *
   * @param waitForMerges Wait for merges to occur
   * @throws IOException
   */
  protected final void doExpungeDeletes(boolean waitForMerges) throws IOException {
    this.statistics.cache();
    try {
    this.writer.forceMergeDeletes(waitForMerges);
    } finally {
      this.statistics.restore(this.writer);
    }

  }

  protected final void doDelete(DeleteQuery query, Zone zone,  ZoneReader rtf) throws IOException {
    this.statistics.cache();
    try {
    this.writer.delete(query, this, zone, rtf);
    } finally {
      this.statistics.restore(this.writer);
    }

  }

  protected final void doDeleteAll() throws IOException {
    this.statistics.cache();
    try {
      this.writer.deleteAll();
    } finally {
      this.statistics.restore(this.writer);
    }
  }

  /**
   * For OPTIMIZE with commit requested, pending changes are committed and a reopen is scheduled
   * before merging; a second commit and reopen follow only when the merge was waited on. Other
   * modes commit afterwards when the message asks for it.
   */
  protected final ZoneReader doOptimize( final Optimize message) throws IOException {
      boolean doWait = this.doWait(message);
      boolean doCommit = message.isCommit();
      boolean doReopen = false;
      switch (message.getMode()) {
      case OPTIMIZE:
        if (doCommit) {
          this.doCommit();
          doReopen = true;
        }
        this.doOptimize(doWait);
        // commit afterwards only if the merge was waited on
        doCommit = doCommit && doWait;
        break;
      case UPGRADE:
        this.doUpgrade(doWait);
        break;
      case MERGE_DELETES:
        this.doExpungeDeletes(doWait);
        break;
      default:
        this.log.warn(IndexEngineError.NOT_SUPPORTED, "Optimize mode %s not supported", message.getMode());
        break;
      }
      if (doCommit) {
        this.doCommit();
        this.doReopen();
      } else if (doReopen) {
        this.doReopen();
      }
      // The returned reader carries an extra reference for the caller.
      return LuceneUtils.incref(getClass(), this.reader);
  }

  /**
   * Optimize the index.
   *
   * @param waitForMerges Wait for merges to occur
   * @throws IOException
   */
  protected final void doOptimize(boolean waitForMerges) throws IOException {
    this.statistics.cache();
    try {
    this.writer.forceMerge(this.optimizeMaxSegments, waitForMerges);
    } finally {
      this.statistics.restore(this.writer);
    }

  }

  protected final void doReopen() throws IOException {
    doReopen(null);
  }

  protected abstract void doReopen(CommitVersion version) throws IOException;


  public void checkpoint() throws IOException {
    this.doCommit();
  }

  /**
   * Commit pending changes to disk.
   *
   * @throws IOException
   */
  protected final void doCommit() throws IOException {
    this.statistics.cache();
    try {
      // The product version is recorded in the commit user data only when it is known.
      final Map<String,String> data = new HashMap<String,String>();
      final String aieVersion = Version.getOfficialVersion();
      if (aieVersion != null) {
        data.put(AIE_VERSION, aieVersion);
      }
      this.writer.commit(data);
    } finally {
      this.statistics.restore(this.writer);
    }
  }

  /**
   * Rolls back uncommitted changes and always clears the writer, logging rather than throwing on
   * failure.
   */
  public void stopReceiving() {
    if (this.writer != null) {
      try {
        // The interrupt flag is cleared during rollback and set again afterwards, so an
        // interrupted caller still completes the rollback and keeps its interrupt status.
        final boolean interrupted = Thread.interrupted();
        try {
          // statistics.cache() drops the writer reference so later statistics calls use cached
          // values instead of the rolled-back writer.
          this.statistics.cache();
          this.writer.rollback();
        } finally {
          if (interrupted) {
            Thread.currentThread().interrupt();
          }
        }
      } catch (final AlreadyClosedException  ace) {
        this.log.warn(IndexEngineError.CLOSE_FAILED, "Failed to close indexer: already closed");
      } catch (final IOException ioe) {
        this.log.warn(IndexEngineError.CLOSE_FAILED, ioe, "Failed to close indexer: %s", ioe);
      } catch (final RuntimeException ex) {
        this.log.warn(IndexEngineError.CLOSE_FAILED, ex, "Failed to close indexer: %s", ex);
      } finally {
        this.writer = null;
      }
    }
  }

  /**
   * Container for cached statistics about the index.
   */
  protected static final class Statistics {

    private long numDocs = 0;
    private BradatoIndexWriter writer = null;
    private int deprecatedSegments = 0;
    /**
     * Volatile because segments() reads it without synchronization.
     */
    private volatile int segments = 0;

    /**
     * A null reader leaves all cached values unchanged.
     */
    public synchronized void update(final IndexReader reader) {
      if (reader != null) {
        this.numDocs = reader.numDocs();
        this.deprecatedSegments=BradatoIndexWriter.deprecatedSegments(reader);
        this.segments = reader.leaves().size();
      }
    }

    public synchronized void cache() {
      if (this.writer != null) {
        // Reads the writer's count (or the old cached value if the writer throws) before the
        // reference is dropped.
        this.numDocs = numDocs();
        this.deprecatedSegments = this.writer.deprecatedSegments();
        this.writer = null;
      }
    }

    public synchronized void restore(final BradatoIndexWriter value) {
      this.writer = value;
    }

    public synchronized int deprecatedSegments() {
      // While a writer is attached, values come live from it; otherwise the last cached value is
      // returned.
      return this.writer != null ? this.writer.deprecatedSegments() : this.deprecatedSegments;
    }

    public synchronized long numDocs() {
      try {
        return this.writer != null ? this.writer.numDocs() : this.numDocs;
      } catch (final Exception e) {
        // fall back to the cached count if the writer fails
        return this.numDocs;
      }
    }
  }
}
