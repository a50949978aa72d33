/*
 * Base for zones that share a read/write lock pair, operation counters reported by getStatus, and
 * one reference-counted ZoneContext. reopen swaps in a new context under the write lock.
 * getZoneContext hands the current context out under the read lock after incref, and the caller
 * owns that reference. lockWriter refuses to proceed while the zone is closed, and close drops the
 * zone's own context reference.
 */
package com.bradato.lucene.index;

import com.bradato.admin.api.IndexZoneStatus;
import com.bradato.lucene.index.document.DocumentFeedback;
import com.bradato.lucene.index.document.IndexDocument;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.IndexSchema;
import com.bradato.lucene.store.BradatoDirectory;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.lucene.index.Term;
import org.apache.lucene.util.BytesRef;

public abstract class AbstractZone implements Zone {

    protected final Lock writeLock;
    protected final Lock readLock;
    protected final ZoneConfig config;
    protected final IndexSchema schema;
    /**
     * closed starts true, so lockWriter throws NOT_OPEN until a subclass sets it to false.
     */
    protected boolean closed=true;
    /**
     * getStatus reads each counter separately, so the values it reports are not a single
     * consistent snapshot.
     */
    protected final AtomicLong deleteQueryCount = new AtomicLong(0L);
    protected final AtomicLong deleteAllCount = new AtomicLong(0L);
    protected final AtomicLong deleteCount = new AtomicLong(0L);
    protected final AtomicLong updateCount = new AtomicLong(0L);
    protected final AtomicLong partialUpdates = new AtomicLong(0L);

    // protected by the write-lock
    private ZoneContext zoneReader;

    public AbstractZone(ZoneConfig config, IndexSchema schema) {
      this.config = config;
      this.schema = schema;

      // Both locks come from one ReentrantReadWriteLock, so read-lock holders (lockReader,
      // getZoneContext) exclude lockWriter, reopen and close.
      ReadWriteLock lock = new ReentrantReadWriteLock();
      this.readLock = lock.readLock();
      this.writeLock = lock.writeLock();
    }

    @Override
    public boolean isFaultTolerant(){
      return false;
    }

    @Override
    public IndexZoneStatus getStatus() {
      IndexZoneStatus status = new IndexZoneStatus();

      status.setZoneName(getName());
      status.setSystemZone(config.isHidden());

      status.setTotalDocuments(numDocs());
      status.setDeleteCount(deleteCount.get());
      status.setUpdateCount(updateCount.get());
      status.setPartialUpdateCount(partialUpdates.get());
      status.setDeleteAllCount(deleteAllCount.get());
      status.setDeleteByQueryCount(deleteQueryCount.get());
      status.setSegmentCount(segments());
      // Index size defaults to 0 and stays 0 when there is no search directory or reading it
      // throws IOException.
      status.setIndexSize(0L);

      try {
        BradatoDirectory store = getDirectory(IndexRole.SEARCH);
        if (store != null) {
          status.setIndexSize(store.indexSize());
        }
      } catch (IOException ignored) {}

      return status;
    }

    /** Get a new Zone Reader */
    protected final ZoneContext getZoneContext() {
      // need to hold state long enough to allow incref
      readLock.lock();
      try {
        // The caller receives its own reference and must decref it when done.
        zoneReader.incref();
        return zoneReader;
      } finally {
        readLock.unlock();
      }
    }

    @Override
    public final Zone lockReader() {
      // The read lock stays held after return and must be released by unlockReader on the same
      // thread.
      readLock.lock();
      return this;
    }

    @Override
    public final void unlockReader() {
      readLock.unlock();
    }

    @Override
    public final Zone lockWriter() throws BradatoIOException {
      writeLock.lock();
      // closed is checked only once the write lock is held, and the lock is released before
      // throwing, so a refused call leaves nothing locked.
      if (closed) {
        writeLock.unlock();
        throw new BradatoIOException(IndexEngineError.NOT_OPEN, "Index is closed");
      }
      return this;
    }

    @Override
    public final void unlockWriter() {
      writeLock.unlock();
    }

    protected abstract BradatoDirectory getDirectory(IndexRole role) throws BradatoIOException;

    public void delete(DeleteQuery query) throws IOException {
      query.addZone(null);
     }

    @Override
    public final CommitVersion getVersion(IndexRole role) {
      try {
        BradatoDirectory store = getDirectory(role);
        // A missing directory and an IOException both fall back to CommitVersion.getDefault().
        return store != null ? store.getVersion() : CommitVersion.getDefault();
      } catch (IOException err) {
        return CommitVersion.getDefault();
      }
    }

    @Override
    public final String getName() {
      return config.fqn();
    }

    @Override
    public final boolean isVisible() {
      return !config.isHidden();
    }

    @Override
    public final ZoneConfig getConfig() {
      return config;
    }

    @Override
    public boolean shouldProcess(List<String> zones) {
      // A null or empty list means every zone is processed; otherwise names compare
      // case-insensitively, e.g. ["A","B"] matches a zone named "b".
      if (zones==null || zones.size()==0) {
        return true;
      }
      String zoneName = getName();
      for (String name : zones) {
        if (name.equalsIgnoreCase(zoneName)) {
          return true;
        }
      }
      return false;
    }

  protected void addFeedbackFields(DocumentFeedback feedback, IndexDocument doc) throws IOException {
    IngestDocument feedbackFields = feedback.getFeedbackFields();
    if (feedbackFields != null) {
      for (IngestField f : feedbackFields) {
        FieldDef key = schema.getIndexField(f.getName());
        // Ignore feedback fields we don't know about or which are marked real-time
        if (key != null && !key.isRealTime()) {
          doc.add(key, f);
        }
      }
    }
  }

    @Override
    public void recover() throws IOException {
    }


    @Override
    public final ZoneContext startReceiving(ZoneVersion commit) throws IOException {
      if (commit==null) {
        // A null commit is passed on as null major and minor versions.
        return startReceiving(null, null);
      }

      return startReceiving(commit.major, commit.minor);
    }

  protected abstract ZoneContext startReceiving(CommitVersion major, CommitVersion minor) throws IOException;

  @Override
    public final void flushLog() {
    }

  @Override
    public void close() {
      // The write lock makes close wait for current read-lock holders; nulling the field makes a
      // repeated close do nothing.
      writeLock.lock();
      try {
        if (zoneReader != null) {
          zoneReader.decref();
          zoneReader = null;
        }
      } finally {
        writeLock.unlock();
      }
    }

    /**
     * Reopen the zone
     */
    protected final ZoneContext reopen(ZoneReader base) throws IOException {
      return reopen(base, null);
    }

    protected final ZoneContext reopen(ZoneReader base, ZoneReader realtime) throws IOException {
      this.writeLock.lock();
      try {
        if (zoneReader==null) {
          // The first call opens a context; later calls reopen from the old one and then drop the
          // zone's reference to the old context.
          zoneReader = ZoneContext.open(this, base, realtime);
        }
        else {
          ZoneContext oldReader = zoneReader;
          zoneReader = oldReader.reopen(base,realtime);
          oldReader.decref();
        }
        // This incref is the caller's reference, on top of the one kept in zoneReader; the caller
        // must decref it.
        zoneReader.incref();
        return zoneReader;
      } finally {
        this.writeLock.unlock();
      }
    }

    public static Term getInternalId(BytesRef id) throws BradatoIOException {
      // Every internal id term uses the ".id" field with the given bytes.
      return new Term(".id", id);
    }

    /**
     * Helper method to unlock an array of zones for reading
     * @param zones
     */
    public static void unlockReader(Zone[] zones) {
      for (int x=0; x<zones.length; x++) {
        // Null slots are skipped, so a partly filled array can be unlocked as it stands.
        if (zones[x]==null) {
          continue;
        }
        zones[x].unlockReader();
      }
    }

    /**
     * Helper method to unlock an array of zones for writing
     * @param zones
     */
    public static void unlockWriter(Zone[] zones) {
      for (int x=0; x<zones.length; x++) {
        if (zones[x]==null) {
          continue;
        }
        zones[x].unlockWriter();
      }
    }

  protected static BradatoIOException rethrow(Throwable err) {
    // A BradatoIOException is returned unchanged; any other error is wrapped as OPEN_FAILED with
    // the original as cause.
    if (err instanceof BradatoIOException) {
      return (BradatoIOException) err;
    }
    return new BradatoIOException(IndexEngineError.OPEN_FAILED, err, "Failed to initialize zone");
  }

}
