/*
 * Keeps a real-time field index in which whole-document writes (add, delete by id or query) share
 * a read lock, while update, commit, reopen, soft commits and close take the write lock, because
 * update reads the current stored document from the open segments before rewriting it. The
 * outstanding set records the internal ids written since the reader was last refreshed. Before
 * reading, update soft commits, that is, flushes the writer into a new near-real-time reader, when
 * its id is pending or the set has stopped tracking. updateReader swaps in each new reader and its
 * segments, clears the set and counts the flush. startReceiving must run first to set the writer,
 * reader and segments.
 */
package com.bradato.lucene.index;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.cache.CacheCore;
import com.bradato.lucene.cache.SegmentCacheConfig;
import com.bradato.lucene.index.document.TemplateDocument;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.store.BradatoDirectory;
import com.bradato.lucene.util.ByteBlockBuilder;
import com.bradato.lucene.util.ByteTermHash;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.ingest.Optimize;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.lucene.index.BradatoIndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

public final class FieldIndexer extends Indexer {

    /**
     * Upper bound on how many pending ids the outstanding set tracks before tracking is abandoned.
     */
    private final int maxBufferedDocs;
    private final Lock readLock;
    private final Lock writeLock;

    /**
     * Guarded by its own monitor together with cacheValid, not by the read-write lock.
     */
    private final ByteTermHash outstanding = new ByteTermHash(ByteBlockBuilder.BlockSize.BLOCK_1K);

    /**
     * Incremented once for each write or delete applied through this indexer.
     */
    private final AtomicLong updates = new AtomicLong(0);
    private final AtomicLong lastFlush = new AtomicLong(0);
    private final AtomicLong flushCount = new AtomicLong(0);
    private final BradatoDirectory directory;
	/**
	 * Leaf readers of the current reader, searched from last to first by update; null after
	 * stopReceiving.
	 */
	private LeafReader[] segments;
	/**
	 * False means the pending ids are unknown, so any key must be treated as pending.
	 */
	private boolean cacheValid = true;
	private final CacheCore caches;
	
	public FieldIndexer(ZoneConfig config, IndexCore core, IndexRole role) throws BradatoIOException {
		super(config, core, role);
        // A SEARCH role gets the default cache settings; every other role gets the real-time
        // settings.
        if(role == IndexRole.SEARCH) {
            this.caches = new CacheCore(SegmentCacheConfig.getDefaultConfig(config, core));
        } else {
            this.caches = new CacheCore(SegmentCacheConfig.getRealTimeConfig(config, core));
        }
		this.maxBufferedDocs = config.getMaxBufferedDocs();
        this.directory = new BradatoDirectory(config, core, role);
		
		final ReadWriteLock lock = new ReentrantReadWriteLock();
		this.readLock = lock.readLock();
		this.writeLock = lock.writeLock();
	}
	
    /**
     * {@inheritDoc}
     * @see com.bradato.lucene.index.Indexer#caches()
     */
    @Override
    public CacheCore caches() {
        return caches;
    }

	public long getFlushCount() {
		return this.flushCount.get();
	}

	@Override
	public BradatoDirectory getDirectory() {
		return this.directory;
	}

	@Override
	protected BradatoIndexWriter getReaderPool () {
		// Waits out any holder of the write lock, such as startReceiving while it sets the writer.
		this.readLock.lock();
		try {
		    return this.writer;
		} finally {
			this.readLock.unlock();
		}
	}

	public boolean containsVersion (CommitVersion version) {
		return this.directory.containsVersion( version );
	}

	@Override
	protected ZoneReader openIndexReader () throws IOException {
		// The lock is reentrant, so doReopen can call this while it already holds the write lock.
		this.writeLock.lock();
		try {
			return super.openIndexReader();
		} finally {
			this.writeLock.unlock();
		}
	}

	@Override
	public void checkpoint () throws IOException {
		this.writeLock.lock(); // need to make sure no one is adding docs during the commit
		try {
			doCommit();
		} finally {
			this.writeLock.unlock();
		}
	}

	public ZoneReader startReceiving (IndexCore core, CommitVersion commit) throws BradatoIOException {
		this.log.debug("Initializing real time field index (version: %s)", commit);
		this.writeLock.lock();
		try {
			this.statistics.cache();
			try {
                final IndexWriterConfig iwc = this.config.getIndexWriterConfig(core, 1);
				iwc.setIndexDeletionPolicy(new IndexerDeletionPolicy(core.getCheckpoint().getDeleter()));
				iwc.setInfoStream(this.infoStream);
				// Pooling makes the writer keep its segment readers open, which makes
				// near-real-time reader refreshes cheaper.
				iwc.setReaderPooling(true);
				this.writer = this.directory.newIndexWriter(iwc);
				if ( this.directory.isEmpty() ) {
					doCommit();
				}
				doReopen(commit);
				this.segments = LuceneUtils.getSegments(this.reader);
				return LuceneUtils.incref(getClass(), this.reader);
			} finally {
				this.statistics.restore(this.writer);
			}
		} catch ( Throwable e) {
			// Every Throwable, errors included, is wrapped as OPEN_FAILED.
			throw new BradatoIOException(IndexEngineError.OPEN_FAILED, e, "Failed to open index for directory '%s': %s", this.directory, e);
		} finally {
			this.writeLock.unlock();
		}
	}
	
	private void invalidateCache () {
		synchronized (this.outstanding) {
			this.cacheValid = false;
			this.outstanding.clear();
		}
	}
	
	private void resetCache () {
		synchronized (this.outstanding) {
			this.outstanding.clear();
			this.cacheValid = true;
		}
	}
	
	/**
	 * For example, with maxBufferedDocs at 3, three keys are recorded; when a further key arrives
	 * and the size is already 3, tracking is switched off and the set cleared until resetCache
	 * runs.
	 */
	private void updateCache (BytesRef key) {
		synchronized (this.outstanding) {
			if ( this.cacheValid ) {
				if ( this.outstanding.size() < this.maxBufferedDocs ) {
					this.outstanding.add(key);
				} else {
					invalidateCache();
				}
			}
		}
	}

	public void delete (final DeleteQuery query, Zone zone, ZoneReader rtf) throws IOException {
		this.writeLock.lock();
		try {
			maybeFlush();
			doDelete(query, zone, rtf);
			// A query can match any document, so single-key tracking cannot describe it and the
			// whole set is invalidated.
			invalidateCache();
			this.updates.incrementAndGet();
		} finally {
			this.writeLock.unlock();
		}
	}

	public void delete(final BradatoQuery query) throws IOException {
		this.readLock.lock();
		try {
			maybeFlush();
			this.writer.deleteDocuments(query);
			this.updates.incrementAndGet();
			invalidateCache();
		} finally {
			this.readLock.unlock();
		}
	}

	public void delete(final BytesRef internalId) throws IOException {
		final Term key = LuceneUtils.createInternalId(internalId);
		this.readLock.lock();
		try {
			maybeFlush();
			this.writer.deleteDocuments(key);
			this.updates.incrementAndGet();
			// Only this id is recorded, because it is the only key the delete can affect.
			updateCache( key.bytes() );
		} finally {
			this.readLock.unlock();
		}
	}

	public void add (final Term internalId, final TemplateDocument doc) throws IOException {
		this.readLock.lock();
		try {
			maybeFlush();
			// updateDocument replaces any existing copy with the same internal id.
			this.writer.updateDocument(internalId, doc.toDocument(this.schema, internalId));
			this.updates.incrementAndGet();
			updateCache(internalId.bytes());
		} finally {
			this.readLock.unlock();
		}
	}

	/** 
	 * Soft commits when the key has pending changes or the pending-key cache is no longer valid
	 */
	private void maybeFlush (BytesRef key) throws IOException {
		// Callers hold the write lock, which softCommit takes again reentrantly.
		synchronized (this.outstanding) {
			if (this.cacheValid) {
				if (this.outstanding.contains(key) ) {
					softCommit();
				}
			} else {
				// pending keys are unknown, so flush unconditionally
				softCommit();
			}
		}
	}

	public void update (final Term internalId, final TemplateDocument doc) throws IOException {
		this.writeLock.lock();
		try {
			// When the inherited maybeFlush() reports true, a soft commit happens regardless of
			// key; otherwise only a pending key forces one.
			if ( maybeFlush() ) {
				softCommit();
			} else {
				maybeFlush( internalId.bytes() );
			}
			// search for the document backwards in case of
			// duplicates
			for (int i=this.segments.length-1; i>-1; i--) {
				LeafReader segment = this.segments[i];
				// Integer.MAX_VALUE is Lucene's end-of-postings marker, here meaning the id has no
				// live document in this segment.
				final int docid = doc(segment, internalId);
				if ( docid != Integer.MAX_VALUE ) {
					// found it
					this.writer.updateDocument(internalId, doc.toDocument(this.schema, internalId, segment, docid));
					updateCache( internalId.bytes() );
					this.updates.incrementAndGet();
					return;
				}
			}
			// doc not found, create it as is
			this.writer.addDocument(doc.toDocument(this.schema, internalId));
			this.updates.incrementAndGet();
			updateCache( internalId.bytes() );
			
		} finally {
			this.writeLock.unlock();
		}
	}
    
    public ZoneReader commit () throws BradatoIOException {
        this.writeLock.lock();
        try {
            doCommit();
            doReopen(); 
            return LuceneUtils.incref(getClass(), this.reader);
        } catch (AlreadyClosedException e) {
            // Closed-index errors pass through unwrapped; everything else becomes COMMIT_FAILED.
            throw e;
        } catch ( Throwable e ) {
            throw new BradatoIOException(IndexEngineError.COMMIT_FAILED, e, "Commit failed");
        } finally {
            this.writeLock.unlock();
        }
    }
    
    public ZoneReader optimize (Optimize message) throws BradatoIOException {
        this.writeLock.lock();
        try {
            return doOptimize(message);
        } catch (AlreadyClosedException e) {
            throw e;
        } catch ( Throwable e ) {
            throw new BradatoIOException(IndexEngineError.OPTIMIZE_FAILED, e, "Optimize failed");
        } finally {
            this.writeLock.unlock();
        }
    }

    public void deleteAll() throws IOException {
        this.writeLock.lock();
        try {
            doDeleteAll();
            softCommit(); // soft commit everything otherwise search will find docs until the index is committed for real
            this.updates.incrementAndGet();
        } finally {
            this.writeLock.unlock();
        }
    }

	public ZoneReader reopen (CommitVersion commit) throws IOException {
		this.writeLock.lock();
		try {
			doReopen(commit);
			return LuceneUtils.incref(getClass(), this.reader);
		} finally {
			this.writeLock.unlock();
		}
	}

	private void softCommit () throws IOException {
		this.writeLock.lock();
		try {
			// Signals that startReceiving has not run or that the indexer has been closed.
			if ( this.writer == null || this.reader == null ) throw new AlreadyClosedException("Closed For Write");
			// If flushing produces the same reader instance, updateReader leaves everything
			// unchanged.
			updateReader( this.reader.flush(this.writer) );
		} finally {
			this.writeLock.unlock();
		}
	}

	@Override
	protected void doReopen (CommitVersion commit) throws IOException {
		this.writeLock.lock();
		try {
			updateReader( openIndexReader(commit) );
		} finally {
			this.writeLock.unlock();
		}
	}
	
	private void updateReader(ZoneReader newReader) throws IOException {
		if ( newReader != this.reader ) {
			// The new segments are read before the old reader is released, and the finally block
			// installs the new reader even if that release throws.
			LeafReader[] newSegments = LuceneUtils.getSegments(newReader);
			try {
				LuceneUtils.decref(getClass(), this.reader);
			} finally {
				setIndexReader(newReader);
				this.segments = newSegments;
				resetCache();
				// Counts every switch to a different reader, whether it comes from a soft commit
				// or a reopen.
				this.flushCount.incrementAndGet();
			}
		}
	}

	public void close() {
		this.writeLock.lock();
		try {
		    try {
		        this.reader = LuceneUtils.close(getClass(), this.reader);
		    } finally {
		        stopReceiving();
    		}
		} finally {
			this.writeLock.unlock();
		}
	}

	@Override
	public void stopReceiving() {
		this.writeLock.lock();
		try {
			try {
			    super.stopReceiving();
			} finally {
				// Cleared even if the base class throws.
				this.segments = null;
			}
		} finally {
			this.writeLock.unlock();
		}
	}

	public void shutdown() {
		try {
			close();
		} finally {
			this.directory.close();
		}
	}
	
	private static int doc (LeafReader segment, Term term) throws IOException {
	    // Returns the first live matching document only; more copies in the same segment are ignored.
	    PostingsEnum docs = segment.postings(term, 0);
	    // A null result means the term does not occur in this segment.
	    if ( docs == null ) return Integer.MAX_VALUE;
	    final Bits liveDocs = segment.getLiveDocs();
	    int docid = docs.nextDoc();
	    // Null liveDocs means the segment has no deletions, so the first match is returned; if
	    // every match is deleted the loop ends at Integer.MAX_VALUE.
	    while ( docid != Integer.MAX_VALUE && liveDocs != null && !liveDocs.get(docid) ) {
	        docid = docs.nextDoc();
	    }
	    return docid;
	}
	
}
