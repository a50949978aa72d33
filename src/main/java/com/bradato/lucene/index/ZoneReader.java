package com.bradato.lucene.index;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.cache.CacheCore;
import com.bradato.lucene.cache.SegmentCaches;
import com.bradato.lucene.codecs.BradatoFields;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.lucene.index.BradatoIndexWriter;
import org.apache.lucene.index.CompositeReader;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.StoredFieldVisitor;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;

/**
 * Wraps exactly one underlying Lucene reader as its only sub-reader and delegates statistics and
 * document access to it. Every delegate treats a null reader as empty, returning zero, false or
 * null.
 */
public final class ZoneReader extends CompositeReader {

    /**
     * The logger is keyed to CoreReader rather than this class, so warnings from loadCaches appear
     * under that logger's name.
     */
    private static final BradatoLogger log = BradatoLogger.getLogger(CoreReader.class);

    /** The zone name. */
    private final String zone;

    /** The index role. */
    private final IndexRole role;

    /** The underlying Lucene reader. */
    protected final IndexReader reader;

    /** The directory. */
    private final Directory directory;

    /** The commit version. */
    protected final CommitVersion version;

    /** Whether this reader is open. */
    private final AtomicBoolean open = new AtomicBoolean(true);

    /** The index commit. */
    private final IndexCommit commit;

    /** The caches. */
    private final CacheCore caches;

    /**
     * Open a new zone reader from a directory reader.
     *
     * @param zone The zone name.
     * @param role The index role.
     * @param caches The core caches.
     * @param reader The directory reader.
     * @return The new zone reader.
     * @throws IOException
     */
    public static ZoneReader open(final String zone, final IndexRole role, final CacheCore caches, final DirectoryReader reader) throws IOException {
        return open(zone, role, caches, reader, reader.getIndexCommit());
    }

    /**
     * Open a new zone reader from a directory reader.
     *
     * @param zone The zone name.
     * @param role The index role.
     * @param caches The core caches.
     * @param reader The directory reader.
     * @param commit The index commit.
     * @return The new zone reader.
     * @throws IOException
     */
    public static ZoneReader open(final String zone, final IndexRole role, final CacheCore caches, final DirectoryReader reader, final IndexCommit commit) throws IOException {
        final ZoneReader zoneReader = new ZoneReader(zone, role, caches, reader, commit);
        // Registers the new reader with LuceneUtils reference tracking. The caller owns the
        // returned reader and must close it exactly once.
        LuceneUtils.newRef(ZoneReader.class, zoneReader);
        return zoneReader;
    }

    /**
     * Create a new zone reader from an in-memory delete reader.
     *
     * @param indexer The indexer.
     * @param reader The in-memory delete reader.
     * @return The new zone reader.
     */
    public static ZoneReader open(final Indexer indexer, final BradatoIndexWriter.DeleteReader reader)  {
        final ZoneReader zoneReader = new ZoneReader(indexer, reader);
        LuceneUtils.newRef(ZoneReader.class, zoneReader);
        // Takes an extra reference on the delete reader, because doClose releases one reference on
        // whatever reader this wraps.
        LuceneUtils.incref(ZoneReader.class, reader);
        return zoneReader;
    }

    /**
     * Create a new zone reader.
     *
     * @param zone The zone name.
     * @param role The role.
     * @param caches The core caches.
     * @param reader The Lucene reader.
     * @param commit The index commit.
     * @throws IOException
     */
    private ZoneReader(final String zone, final IndexRole role, final CacheCore caches, final IndexReader reader, final IndexCommit commit) throws IOException {
        this.zone = zone;
        this.role = role;
        this.reader = reader;
        this.caches = caches;
        this.commit = commit;
        // The version and directory both come from the commit, so a null commit fails here with a
        // NullPointerException.
        this.version = new CommitVersion(commit);
        this.directory = commit.getDirectory();
    }

    /**
     * Create a new zone reader.
     *
     * @param indexer The indexer.
     * @param reader The Lucene reader.
     */
    private ZoneReader(final Indexer indexer, final BradatoIndexWriter.DeleteReader reader) {
        this.zone = indexer.config.fqn();
        this.role = indexer.role;
        this.caches = indexer.caches();

        // A reader built over an in-memory delete reader has no directory and no commit, and it
        // reports the default version. Callers of getDirectory and getIndexCommit must allow for
        // null.
        this.directory = null;
        this.version = CommitVersion.getDefault();
        this.commit = null;
        this.reader = reader;
    }

    /**
     * Load all caches.
     */
    public synchronized void loadCaches() {
        if (this.caches != null) {
            // Each leaf is initialised on its own. An IOException only logs a warning and moves
            // on, so one bad segment leaves the other caches loaded.
            for (final LeafReaderContext context : getContext().leaves()) {
                try {
                    final SegmentCaches segment = this.caches.get(context.reader());
                    segment.initialize();
                } catch (final IOException e) {
                    log.warn(IndexEngineError.OPEN_FAILED, e, "Cache Initialization Failed For Segment: %s", context.reader());
                }
            }
        }
    }

    /**
     * Get the core cache.
     * @return The cache.
     */
    public CacheCore caches() {
        return this.caches;
    }

    /**
     * Get the underlying index commit.
     *
     * @return The index commit.
     */
    public IndexCommit getIndexCommit() {
        return this.commit;
    }

    /**
     * Get the zone version.
     * @return The version.
     */
    public CommitVersion getVersion() {
        return this.version;
    }

    /**
     * Get a zone reader zone version or a default version.
     *
     * @param reader A zone reader.
     * @return The reader's version or the default version.
     */
    public static CommitVersion getVersion(final ZoneReader reader) {
        return (reader != null) ? reader.version : CommitVersion.getDefault();
    }

    /**
     * Get the zone.
     * @return The zone.
     */
    public String getZone() {
        return this.zone;
    }

    /**
     * Get the role.
     * @return The role.
     */
    public IndexRole getRole() {
        return this.role;
    }

    /**
     * Get the Lucene directory.
     * @return The directory.
     */
    public Directory getDirectory() {
        return this.directory;
    }

    /**
     * Flush uncommitted changes from the underlying index writer.
     *
     * @param writer The index writer
     * @return This or a new reader.
     * @throws IOException
     */
    public ZoneReader flush(final BradatoIndexWriter writer) throws IOException {
        // Only a directory-backed reader can be flushed. The delete-reader form throws
        // UnsupportedOperationException.
        if (this.reader instanceof DirectoryReader) {
            final DirectoryReader newReader = LuceneUtils.flush(getClass(), (DirectoryReader)this.reader, writer);
            // If there is no new reader, or the same reader comes back, nothing changed, and this
            // instance is returned rather than a new one.
            if ((newReader != this.reader) && (newReader != null)) {
                // The new reader is paired with the latest commit in the writer's directory, not
                // with a commit taken from the new reader itself.
                final BradatoIndexCommit commit = BradatoIndexCommit.getLatest(writer.getDirectory());
                return open(this.zone, this.role, this.caches, newReader, commit);
            } else {
                return this;
            }
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Reopen this reader to the latest index state in the underlying index writer.
     *
     * @param writer The index writer
     * @return This or a new reader.
     * @throws IOException
     */
    public ZoneReader reopen(final BradatoIndexWriter writer) throws IOException {
        if (this.reader instanceof DirectoryReader) {
            final DirectoryReader newReader = LuceneUtils.reopen(getClass(), (DirectoryReader)this.reader, writer);
            if ((newReader != this.reader) && (newReader != null)) {
                final BradatoIndexCommit commit = BradatoIndexCommit.getLatest(writer.getDirectory());
                return open(this.zone, this.role, this.caches, newReader, commit);
            } else {
                return this;
            }
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Reopen this reader to the specified commit.
     *
     * @param commit The index commit to open.
     * @return This or a new reader.
     * @throws IOException
     */
    public ZoneReader reopen(final IndexCommit commit) throws IOException {
        if (this.reader instanceof DirectoryReader) {
            // LuceneUtils does the reopen to the given commit. The private overload then decides
            // whether a new ZoneReader is needed.
            return reopen(LuceneUtils.reopen(getClass(), (DirectoryReader)this.reader, commit));
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Reopen using the specified directory reader.
     *
     * @param newReader The reader to open.
     * @return This or a new reader.
     * @throws IOException
     */
    private ZoneReader reopen(final DirectoryReader newReader) throws IOException {
        if ((newReader != this.reader) && (newReader != null)) {
            // This path takes the commit from the new reader through getIndexCommit, unlike the
            // writer-based paths.
            return open(this.zone, this.role, this.caches, newReader);
        } else {
            return this;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int numDocs() {
        return (this.reader != null) ? this.reader.numDocs() : 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int maxDoc() {
        return (this.reader != null) ? this.reader.maxDoc() : 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDeletions() {
        return (this.reader != null) ? this.reader.hasDeletions() : false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int docFreq(final Term term) throws IOException {
        return (this.reader != null) ? this.reader.docFreq(term) : 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long totalTermFreq(final Term term) throws IOException {
        return (this.reader != null) ? this.reader.totalTermFreq(term) : 0L;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDocCount(final String field) throws IOException {
        return (this.reader != null) ? this.reader.getDocCount(field) : 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final long getSumDocFreq(final String field) throws IOException {
        return (this.reader != null) ? this.reader.getSumDocFreq(field) : 0L;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSumTotalTermFreq(final String field) throws IOException {
        return (this.reader != null) ? this.reader.getSumTotalTermFreq(field) : 0L;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Fields getTermVectors(final int doc) throws IOException {
        return (this.reader != null) ? this.reader.getTermVectors(doc) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void document(final int doc, final StoredFieldVisitor visitor) throws IOException {
        if (this.reader != null) {
            this.reader.document(doc, visitor);
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("resource")
    @Override
    protected List<IndexReader> getSequentialSubReaders() {
        if (this.reader != null) {
            // Builds a fresh list on every call, holding the single wrapped reader.
            final List<IndexReader> result = new ArrayList<IndexReader>(1);
            result.add(this.reader);
            return result;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doClose() {
        // getAndSet makes the release happen at most once, even if doClose runs more than once or
        // on several threads.
        if (this.open.getAndSet(false)) {
              LuceneUtils.decref(getClass(), this.reader);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return String.format("Zone(%s, %s, %s)", this.zone, this.role, this.reader);
    }

    /**
     * Get the zone name from a zone reader context.
     *
     * @param context The zone context.
     * @return The zone name.
     * @throws IOException If the zone information cannot be read.
     */
    public static final String getZone(final LeafReaderContext context) throws IOException {
        final Fields fields = context.reader().fields();
        if (fields instanceof BradatoFields) {
            return ((BradatoFields)fields).getZone();
        } else {
            // A leaf whose fields are not BradatoFields is reported as belonging to the zone named
            // "default".
            return "default";
        }
    }

    /**
     * Get the zone configuration from a zone reader context.
     *
     * @param context The zone context.
     * @return The zone configuration or null.
     * @throws IOException If the zone information cannot be read.
     */
    public static final ZoneConfig getZoneConfig(final LeafReaderContext context) throws IOException {
        final Fields fields = context.reader().fields();
        if (fields instanceof BradatoFields) {
            return ((BradatoFields)fields).getZoneConfig();
        } else {
            // A leaf whose fields are not BradatoFields has no zone configuration.
            return null;
        }
    }

}
