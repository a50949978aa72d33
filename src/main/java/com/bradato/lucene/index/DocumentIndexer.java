/*
 * Wraps a Lucene index writer and reader for a search-role zone, sending adds, updates and deletes
 * to the writer held by the Indexer base class. startReceiving must run before any write: it opens
 * the writer over the zone's directory, commits once if the directory is empty and opens a reader
 * if none is held. commit, reopen and doReopen swap in newer readers and release the old one.
 * close releases the reader and stops receiving; shutdown also closes the directory.
 */
package com.bradato.lucene.index;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.cache.CacheCore;
import com.bradato.lucene.cache.SegmentCacheConfig;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.store.BradatoDirectory;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.ingest.Optimize;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.BradatoIndexWriter;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.util.BytesRef;

public final class DocumentIndexer extends Indexer {

    private final BradatoDirectory dir;

    /** Cache core for this indexer */
    private final CacheCore caches;
    
	private final SegmentCacheConfig deleteCacheConfig;
    
	public DocumentIndexer(ZoneConfig config, IndexCore core) throws BradatoIOException {

		super(config, core, IndexRole.SEARCH);

		// The segment caches use the default settings for the zone, while the delete-specific
		// settings are kept in their own field.
		this.caches = new CacheCore(SegmentCacheConfig.getDefaultConfig(config, core));
        this.deleteCacheConfig = SegmentCacheConfig.getDeleteConfig(config, core);
        this.dir = new BradatoDirectory(config, core, IndexRole.SEARCH);
		
	}
	
    /**
     * {@inheritDoc}
     * @see com.bradato.lucene.index.Indexer#caches()
     */
    @Override
    public CacheCore caches() {
        return caches;
    }

    @Override
    public BradatoDirectory getDirectory() {
		return this.dir;
	}
	
	public boolean containsVersion(CommitVersion version) {
		return this.dir.containsVersion(version);
	}

	/**
	 * With create set the document is added and earlier copies under the same id are left in
	 * place; otherwise updateDocument deletes any document matching internalId and adds the new
	 * one as a single operation.
	 */
	public void update (Term internalId, Document doc, boolean create) throws IOException {
		maybeFlush();
		if (create) {
			this.writer.addDocument(doc);
		} else {
			this.writer.updateDocument(internalId, doc);
		}
	}

	public void delete(BytesRef id) throws IOException {
		maybeFlush();
		// Deletes by the literal ".id" field term, so only documents indexed with that field and
		// value are removed.
		this.writer.deleteDocuments(new Term(".id", id));
	}

	public void delete (BradatoQuery query) throws IOException {
		maybeFlush();
		this.writer.deleteDocuments(query);
	}
	
	public void delete (DeleteQuery query, Zone zone, ZoneReader rtf) throws IOException {
		// Unlike the other delete overloads, this one does not call maybeFlush itself before
		// handing off to the base class.
		doDelete(query, zone, rtf);
	}

	public void deleteAll () throws IOException {
		doDeleteAll();
	}

	protected ZoneReader startReceiving (IndexCore core, CommitVersion commit) throws BradatoIOException {
	    String engineName = core.getEngine().getComponentName();
		this.log.info("Opening Index For Writing [engine=%s, zone=%s]", engineName, this.config);
		try {
			this.statistics.cache();
			try {
                IndexWriterConfig iwc = this.config.getIndexWriterConfig(core);
				// Ties which commits are kept on disk to the deleter owned by the core's
				// checkpoint.
				iwc.setIndexDeletionPolicy(new IndexerDeletionPolicy(core.getCheckpoint().getDeleter()));
				iwc.setInfoStream(this.infoStream);
				long start = System.currentTimeMillis();
				this.writer = this.dir.newIndexWriter(iwc);
				long open = System.currentTimeMillis() - start;
				this.log.info("Opened Index Writer [engine=%s, zone=%s, time=%dms]", core.getEngine().getComponentName(), this.config, open);
				// An empty directory gets an immediate first commit so that a reader has a commit
				// to open; the logged time includes opening the writer.
				if ( this.dir.isEmpty() ) {
					System.currentTimeMillis();
					doCommit();
					// measured from the start of opening the writer
					long time = System.currentTimeMillis() - start;
					this.log.warn(IndexEngineError.CREATING_INDEX, "Initialized index [engine=%s, zone=%s, time=%dms]", engineName, this.config, time);
				}
				// A reader already held is kept as is, so only the first start opens one.
				if ( this.reader == null ) {
					start = System.currentTimeMillis();
					this.setIndexReader(openIndexReader(commit));
					open = System.currentTimeMillis() - start;
					this.log.info("Opened Index Reader [engine=%s, zone=%s, numDocs=%d, version=%s, time=%dms]", engineName, this.config, this.reader.numDocs(), this.reader.getVersion(), open);
				}
				// The extra reference belongs to the caller, who must release it.
				return LuceneUtils.incref(getClass(), this.reader);
			} finally {
				// Runs even when opening fails, in which case the writer may still be null.
				this.statistics.restore(this.writer);
			}
		} catch (FileNotFoundException e) {
            // Reached when index files are present but no valid commit can be found.
            throw new BradatoIOException(IndexEngineError.OPEN_FAILED, e, "Index directory is not empty and does not contain a valid index");
        } catch (CorruptIndexException e) {
            // The directory is flagged as corrupt before the error is raised.
            this.dir.corrupt();
            throw new BradatoIOException(IndexEngineError.OPEN_FAILED, e, "Failed to open index: %s", e.getMessage());
        } catch (IOException e) {
            throw new BradatoIOException(IndexEngineError.OPEN_FAILED, e, "Failed to open index: %s", e.getMessage());
        }
	}

	/** {@inheritDoc} */
	@Override
    protected BradatoIndexWriter getReaderPool() {
		return this.writer;
	}

	@Override
	protected void doReopen (CommitVersion commit) throws BradatoIOException {
		try {
			final ZoneReader newReader = this.openIndexReader(commit);
			// If openIndexReader hands back the same instance, nothing is swapped or released.
			if ( this.reader != newReader ) {
				ZoneReader tmp = this.reader;
				try {
					this.setIndexReader(newReader);
				} finally {
					// Done in finally so the old reader loses its reference even if installing the
					// new one throws.
					LuceneUtils.decref(getClass(), tmp);
				}
			}
		} catch (IOException e) {
            throw new BradatoIOException(IndexEngineError.OPEN_FAILED, e, "Failed to reopen index: %s", e.getMessage());
		}
	}

	protected ZoneReader reopen (CommitVersion commit) throws BradatoIOException {
		doReopen(commit);
		return LuceneUtils.incref(getClass(), this.reader);
	}

	protected ZoneReader commit () throws IOException {
		// Commits first and then reopens, so the returned reader sees the committed changes; the
		// caller owns one reference to it.
		doCommit();
		doReopen(); 
		return LuceneUtils.incref(getClass(), this.reader);
	}

	protected ZoneReader optimize (Optimize message) throws IOException {
		return doOptimize( message );
	}

	protected void close() {
		try {
			this.reader = LuceneUtils.close(getClass(), this.reader);
		} finally {
			// Runs even if closing the reader throws.
			stopReceiving();
		}
	}

	protected void shutdown() {
		try {
			close();
		} finally {
			this.dir.close();
		}
	}

}
