/*
 * Applies ingest operations to one zone through a DocumentIndexer, using the locks and counters
 * inherited from AbstractZone. Updates, deletes by id or converted query, and checkpoints hold the
 * read lock, so they can run at the same time. Receiving, reopening, closing and shutdown hold the
 * write lock, while commit, optimize, deleteAll and query-driven deletes go through lockWriter.
 * Each call that yields a ZoneReader passes it to reopen(reader) to build the new ZoneContext,
 * then releases its own reference with decref even if reopen throws. Partial updates are not
 * applied; the feedback is told they were not handled.
 */
package com.bradato.lucene.index;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.index.document.AddDocument;
import com.bradato.lucene.index.document.CompositeField;
import com.bradato.lucene.index.document.DocumentFeedback;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.store.BradatoDirectory;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.ingest.Commit;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.ingest.Optimize;
import com.bradato.sdk.search.query.Query;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.Term;
import org.apache.lucene.util.BytesRef;

/**
 * The default zone implementation.
 */
public class DefaultZone extends AbstractZone {

  /** Our log */
  private static final BradatoLogger log = BradatoLogger.getLogger(DefaultZone.class);
  
  /** The core. */
  private final IndexCore core;
  /** Document indexer. */
  private final DocumentIndexer writer;
  
  /**
   * Creates the zone interface using the configuration and schema provided.
   * @param config The configuration for the zone.
   * @param core the container for the zones.
   */
  public DefaultZone(ZoneConfig config, IndexCore core) throws BradatoIOException {
    super(config, core.getSchema());
    log.info("Initializing Zone: %s", config);
    this.core = core;
    this.writer = new DocumentIndexer(config, core);
  }
  
  /**
   * Rolls back the indexer's inner writer directly, without taking either lock.
   */
  public void haltWriter() throws IOException {
    writer.writer.rollback();
  }

  @Override
  public   boolean isRealTime() {
    return false;
  }

  @Override
  public boolean containsVersion(CommitVersion major, CommitVersion minor) {
    // Only the major version is checked; the minor version is ignored.
    return writer.containsVersion(major);
  }

  @Override
  public BradatoDirectory getDirectory(IndexRole type) throws BradatoIOException {
    // Only the SEARCH role has a directory here; any other role gets null.
    if (type == IndexRole.SEARCH) {
      return writer.getDirectory();
    } else {
      // We do not support this combination.
      return null;
    }
  }
  
  @Override
  public BradatoDirectory getPartition(){
    return writer.getDirectory();
  }
  
  @Override
  public BradatoDirectory getRealTimeFields() {
    return null;
  }

  @Override
  public long numDocs() {
    return writer.numDocs();
  }

  @Override
  public int segments() {
    return writer.segments();
  }

  @Override
  public int deprecatedSegments() {
    return writer.deprecatedSegments();
  }
  
  @Override
  public void update(DocumentFeedback feedback, BytesRef id, IngestDocument source, boolean real) throws IOException {
    // The read lock lets many updates run at once but excludes write-lock holders such as reopen
    // and close.
    readLock.lock();
    try {
      Term internalId = getInternalId(id);
      AddDocument doc = new AddDocument(feedback, internalId, source);
      // Defaults are computed before the field loop because the composite fields built below read
      // them.
      Map<String, IngestFieldValue> defaults = schema.addDefaultValues(source, doc);
      for (IngestField values : source) {
        String name = values.getName();
        FieldDef field = schema.getIndexField(name);
        // A field the schema does not define is dropped with only a trace log, so the document is
        // still written.
        if (field == null) {
          log.trace("Dropping undefined field %s", name);
        } else if (field.isComposite()) {
          // Composites are added after all the plain fields.
          continue;
        } else {
          doc.add(field, values);
        }
      }
      // Each composite is built from the whole source plus defaults; one with size 0 is left off
      // the document.
      for (FieldDef field : schema.getCompositeFields()) {
        CompositeField composite = new CompositeField(doc, schema, field, source, defaults);
        if (composite.size() > 0) {
          doc.addField(field, composite);
        }
      }
      // Feedback fields and field names are added last, so the name list covers every field added
      // above.
      addFeedbackFields(feedback, doc);
      doc.addFieldNames();
      writer.update(internalId, doc.toDocument(), real);
      updateCount.incrementAndGet();
    } finally {
      readLock.unlock();
    }
  }
  
  @Override
  public void partialUpdate(DocumentFeedback feedback, BytesRef id, IngestDocument source) throws IOException {
    // Partial updates are unsupported; the document is skipped and the caller is told so.
    log.trace("Ignoring partial update of document: %s", source.getId());
    feedback.notHandled();
  }

  @Override
  public void delete(BytesRef id) throws IOException {
    readLock.lock();
    try {
      writer.delete(id);
      deleteCount.incrementAndGet();
    } finally {
      readLock.unlock();
    }
  }
  
  @Override
  public void delete(Query query, BradatoQuery convert) throws IOException {
    readLock.lock();
    try {
      writer.delete(convert);
      deleteQueryCount.incrementAndGet();
    } finally {
      readLock.unlock();
    }
  }
  
  @Override
  public void delete(DeleteQuery query) throws IOException {
    lockWriter();
    try {
      // DeleteQuery calls each zone's delete(DeleteQuery) in turn; this zone hands the query and
      // itself to the indexer.
      writer.delete(query, this, null);
    } finally {
      unlockWriter();
    }
  }
  
  @Override
  public void deleteAll() throws IOException {
    lockWriter();
    try {
      writer.deleteAll();
      deleteAllCount.incrementAndGet();
    } finally {
      unlockWriter();
    }
  }
  
  @Override
  public ZoneContext startReceiving(CommitVersion major, CommitVersion minor) throws IOException {
    ZoneContext context = null;
    // Stays true unless reopen succeeds, so any failure in startReceiving or reopen calls
    // stopReceiving. That call takes writeLock again while it is held, so the lock must allow
    // re-entry by the same thread.
    boolean failed = true;
    writeLock.lock();
    try {
      try {
        ZoneReader reader = writer.startReceiving(core, major);
        try {
          context = reopen(reader);
          // A successful start makes a closed zone usable again.
          closed = false;
          failed = false;
          return context;
        } finally {
          LuceneUtils.decref(getClass(), reader);
        }
      } finally {
        if (failed) {
          stopReceiving();
        }
      }      
    } finally {
      writeLock.unlock();
    }
  }
  
  @Override
  public void stopReceiving() {
    writeLock.lock();
    try {
      writer.stopReceiving();
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public ZoneContext reopen(ZoneVersion version) throws IOException {
    ZoneContext context = null;
    writeLock.lock();
    try {
      // Only the major part of the version is passed to the indexer.
      ZoneReader reader = writer.reopen(ZoneVersion.getMajor(version));
      try {
        context = reopen(reader);
      } finally {
        LuceneUtils.decref(getClass(), reader);
      }
    } finally {
      writeLock.unlock();
    }
    return context;
  }

  @Override
  public void checkpoint() throws IOException {
    readLock.lock();
    try {
      writer.checkpoint();
    } finally {
      readLock.unlock();
    }
  }

  @Override
  public ZoneContext commit(Commit commit) throws IOException {
    // Only a COMMIT-mode message that targets this zone commits; any other returns the current
    // context unchanged.
    if (commit.getMode() == Commit.CommitMode.COMMIT && shouldProcess(commit.getZones())) {
      ZoneContext context = null;
      lockWriter();
      try {
        ZoneReader reader = writer.commit();
        try {
          context = reopen(reader);
        } finally {
          LuceneUtils.decref(getClass(), reader);
        }
      } finally {
        unlockWriter();
      }
      return context;  
    } else {
      return getZoneContext();
    }
  }
  
  @Override
  public ZoneContext optimize(Optimize message) throws IOException {
    lockWriter();
    try {
      // Unlike commit, the zone check runs after the writer is locked.
      if (shouldProcess(message.getZones())) {
        ZoneReader reader = writer.optimize(message);
        try {
          return reopen(reader);
        } finally {
          LuceneUtils.decref(getClass(), reader);
        }
      } else {
        return getZoneContext();
      }
    } finally {
      unlockWriter();
    }
  }

  @Override
  public void close() {
    writeLock.lock();
    try {
      // Marked closed first, and the inner finally closes the writer even if super.close throws.
      closed = true;
      try {
        super.close();
      } finally {
        writer.close();
      }
    } finally {
      writeLock.unlock();
    }
  }
  
  @Override
  public void shutdown() {
    writeLock.lock();
    try {
      writer.shutdown();
    } finally {
      writeLock.unlock();
    }
  }
}
