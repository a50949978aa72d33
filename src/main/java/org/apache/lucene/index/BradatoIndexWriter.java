/*
 * An IndexWriter subclass placed in Lucene's package so it can reach package-private writer state
 * such as segmentInfos, readerPool, changed() and flush(boolean, boolean). Every overridden
 * mutating call, plus commit with user data, flush, delete and the merge methods, routes
 * throwables through rethrow, so a tragic failure surfaces as AlreadyClosedException. It counts
 * deprecated segments as BradatoMergePolicy defines them, opens readers from the writer's current
 * segmentInfos, and runs deletes through a DeleteQuery. For a delete it flushes, then builds a
 * DeleteReader over pooled segment readers while holding the writer lock, lets the query add a
 * zone context, and finally asks for merges. DeleteReader owns read-only clones, which it returns
 * to the pool on close, and readCommitVersion reads a commit's version straight from a segments
 * file header.
 */
package org.apache.lucene.index;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.analysis.InvertedTermsFilter;
import com.bradato.lucene.index.BradatoMergePolicy;
import com.bradato.lucene.index.DeleteQuery;
import com.bradato.lucene.index.Indexer;
import com.bradato.lucene.index.Zone;
import com.bradato.lucene.index.ZoneConfig;
import com.bradato.lucene.index.ZoneContext;
import com.bradato.lucene.index.ZoneReader;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.lucene.codecs.CodecUtil;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.ChecksumIndexInput;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.util.StringHelper;

public class BradatoIndexWriter extends IndexWriter  {

	private static final BradatoLogger log = BradatoLogger.getLogger(Indexer.class);
	
	public BradatoIndexWriter(Directory directory, IndexWriterConfig iwc, ZoneConfig config) throws IOException {
		super(directory, iwc);
	}

	/**
	 * Rethrow throwables in an orderly fashion. A tragic exception of this writer
	 * is rethrown as an {@link AlreadyClosedException}.
	 */
	public void rethrow(Throwable e) throws IOException{
		// Order matters: AlreadyClosedException is a RuntimeException, so it is tested first and
		// rethrown unwrapped. The tragic check comes before the IOException check, so a tragic
		// IOException becomes an AlreadyClosedException.
		if(e instanceof AlreadyClosedException){
			throw (AlreadyClosedException) e;
		} else if(this.getTragicException() == e){
			throw new AlreadyClosedException("Tragic exception closed IndexWriter", e);
		} else if(e instanceof IOException){
			throw (IOException) e;
		} else if(e instanceof RuntimeException){
			throw (RuntimeException) e;
		} else if(e instanceof Error){
			throw (Error) e;
		} else{
			// Any other checked throwable is wrapped, so every call path ends in a throw.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void updateDocument(Term term, Iterable<? extends IndexableField> doc)
			throws IOException {
		try{
			// Terms that token streams attach at their end reach the index as tokens.
			super.updateDocument(term, InvertedTermsFilter.wrap(doc));
		} catch(Throwable e){
			// rethrow always throws, so a failure never returns normally from here.
			rethrow(e);
		}
	}

	/**
	 * Modify the commit data stored in this index.
	 * @param commitUserData
	 * @throws IOException
	 */
	public void commit(Map<String, String> commitUserData) throws IOException {
		try{
			// Replacing the user data under the writer lock keeps it from racing other
			// synchronized access to segmentInfos; the map is copied so the caller's later changes
			// do not leak into the commit; new data is counted as a change so commit writes it.
			synchronized(this){
				if (!commitUserData.equals(segmentInfos.userData)) {
					changed();
				}
				segmentInfos.userData = new HashMap<String, String>(commitUserData);
			}
			
			commit();
		} catch(Throwable e){
			rethrow(e);
		}
	}

	/**
	 * @return the number of deprecated segments in this index that are not currently being merged
	 */
	public synchronized int deprecatedSegments(){
		int count = 0;
		// Segments that a running merge has already claimed are skipped, so the count covers only
		// segments no merge is handling yet.
		Collection<SegmentCommitInfo> merging = getMergingSegments();
		for(SegmentCommitInfo segment: segmentInfos){
			if(BradatoMergePolicy.isDeprecated(segment) && !merging.contains(segment)){
				count++;
			}
		}
		return count;
	}
	
	/**
	 * @see IndexWriter#flush()
	 */
	public void flush() throws IOException{
		try{
			// In IndexWriter.flush(triggerMerge, applyAllDeletes), false, true flushes buffered
			// documents and applies all deletes without triggering a merge.
			flush(false, true);
		} catch(Throwable e){
			rethrow(e);
		}
	}
	
	/* (non-Javadoc)
	 * @see org.apache.lucene.index.IndexWriter#deleteDocuments(org.apache.lucene.search.Query[])
	 */
	@Override
	public void deleteDocuments(Query... queries) throws IOException {
		try {
			super.deleteDocuments(queries);
		} catch (Throwable e) {
			rethrow(e);
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.lucene.index.IndexWriter#deleteDocuments(org.apache.lucene.index.Term[])
	 */
	@Override
	public void deleteDocuments(Term... terms) throws IOException {
		try {
			super.deleteDocuments(terms);
		} catch (Throwable e) {
			rethrow(e);
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.lucene.index.IndexWriter#deleteAll()
	 */
	@Override
	public void deleteAll() throws IOException {
		try {
			super.deleteAll();
		} catch (Throwable e) {
			rethrow(e);
		}
	}

	/**
	 * Open a new instance of a {@link DirectoryReader} for this 
	 * index writer.
	 */
	public DirectoryReader openReader() throws IOException{
		synchronized(this){
			// The reader reflects the writer's in-memory segmentInfos rather than the last commit,
			// and it is opened with deletes applied.
			return StandardDirectoryReader.open(this, segmentInfos, true);
		}
	}
	
	public DirectoryReader openReaderIfChanged(DirectoryReader reader) throws IOException{
		synchronized(this){
			// Returns null when the versions match, for example both at 42, which follows the
			// DirectoryReader.openIfChanged convention that the caller keeps its old reader.
			if(reader.getVersion() != segmentInfos.version){
				return openReader();
			} else{
				return null;
			}
		}
	}
	
	/**
	 * @param reader
	 * @return the number of segments in the given reader that are deprecated
	 */
	public static int deprecatedSegments(IndexReader reader){
		int count = 0;
		for(LeafReaderContext context: reader.leaves()){
			// Only SegmentReader leaves are checked, so any other kind of leaf is never counted as
			// deprecated.
			if(context.reader() instanceof SegmentReader){
				SegmentReader segment = (SegmentReader) context.reader();
				if(BradatoMergePolicy.isDeprecated(segment.getSegmentInfo())){
					count++;
				}
			}
		}
		return count;
	}
	
	/**
	 * Force the index to start adhering to the current merge policy settings - including
	 * the replacement of deprecated segments.
	 * @param doWait if true, block until this completes. 
	 * @throws IOException on error
	 */
	public void upgrade(boolean doWait) throws IOException{
		// With no unmerged deprecated segments, nothing happens. Otherwise forceMergeDeletes lets
		// the merge policy pick the segments to rewrite.
		if(deprecatedSegments() > 0){
			forceMergeDeletes(doWait);
		}
	}
	
	@Override
	public void forceMergeDeletes(boolean doWait) throws IOException {
		try {
			super.forceMergeDeletes(doWait);
		} catch (Throwable e) {
			rethrow(e);
		} 
	}

	@Override
	public void forceMerge(int maxNumSegments, boolean doWait) throws IOException {
		try {
			super.forceMerge(maxNumSegments, doWait);
		} catch (Throwable e) {
			rethrow(e);
		}
	}

	private synchronized DeleteReader getDeleteReader() throws IOException{
		// The reader starts with one reference. Taking another and dropping one in the finally
		// block leaves the caller exactly one reference on success. If setReader fails partway,
		// the drop closes the reader, and doClose releases the pool entries acquired so far.
		DeleteReader result = new DeleteReader(segmentInfos.size());
		try{
			int i = 0;
			for (SegmentCommitInfo info : segmentInfos) {
				// Passing true to readerPool.get creates the pool entry if it is missing, and each
				// entry must later be released by doClose.
				result.setReader(i++, readerPool.get(info, true));
			}
			LuceneUtils.incref(getClass(), result);
			return result;
		} finally{
			result.decRef();
		}
	}
	
	public void delete(DeleteQuery query, Indexer indexer, Zone zone, ZoneReader rtf) throws IOException{
		try {
			// Flushing first puts buffered documents into segments, so the delete query can see
			// them.
			flush(false, true);
			
			// Holding the writer lock keeps segmentInfos and the pooled readers stable while the
			// readers are gathered and the query runs.
			synchronized (this) {
				DeleteReader readers = getDeleteReader();
				try{
					// Each opened resource is released in its own finally block, in the reverse
					// order of opening.
					ZoneReader reader = ZoneReader.open(indexer, readers);
					try{
						ZoneContext context = ZoneContext.open(zone, reader, rtf);
						try{
							query.addZone(context);
						} finally{
							context.decref();
						}
					} finally{
						LuceneUtils.decref(getClass(), reader);
					}
				} finally{
					LuceneUtils.decref(getClass(), readers);
				}
			}
			
			// Merging is only considered after the lock is released and the deletes are recorded.
			maybeMerge();
		} catch (Throwable e) {
			rethrow(e);
		}
	}
	
	public final class DeleteReader extends CompositeReader {

		private final ReadersAndUpdates[] segments;
		private final SegmentReader[] readers;
		private final AtomicInteger refcount = new AtomicInteger(1);
		/**
		 * These totals are accumulated by setReader and cover only the slots set so far.
		 */
		private int numDocs = 0;
		private int maxDoc = 0;
		private boolean hasDeletions = false;
		
		public DeleteReader(int count) {
			super();
			segments = new ReadersAndUpdates[count];
			readers = new SegmentReader[count];
		}

		public void setReader(int segmentId, ReadersAndUpdates segment) throws IOException {
			// ReadersAndUpdates and the reader pool are guarded by the outer writer's monitor, not
			// by this reader.
			synchronized(BradatoIndexWriter.this){
				segments[segmentId] = segment;
				// A read-only clone pins this segment's current view, so later updates to the
				// segment do not change what this reader sees.
				readers[segmentId]= segments[segmentId].getReadOnlyClone(IOContext.READ);
				numDocs += readers[segmentId].numDocs();
				maxDoc += readers[segmentId].maxDoc();
				// One segment with deletions is enough to mark the whole reader as having
				// deletions.
				hasDeletions = hasDeletions || readers[segmentId].hasDeletions();
			}
		}
		
		@Override
		public int numDocs(){
			return numDocs;
		}
		
		@Override
		public int maxDoc(){
			return maxDoc;
		}
		
		@Override
		public boolean hasDeletions(){
			return hasDeletions;
		}
		
		@Override
		public int docFreq(Term term) throws IOException {
			int docFreq = 0;
			for(SegmentReader reader: readers){
				if(reader != null){
					docFreq += reader.docFreq(term);
				}
			}
			return docFreq;
		}

		@Override
		public long totalTermFreq(Term term) throws IOException {
			long totalTermFreq = 0;
			for(SegmentReader reader: readers){
				long value = reader.totalTermFreq(term);
				// A value of -1 means a segment cannot supply the statistic, so the total is
				// unknown. For example, segment values 3, -1 and 5 give -1.
				if(value == -1){
					return -1;
				} else{
					totalTermFreq += value;
				}
			}
			return totalTermFreq;
		}

		@Override
		public int getDocCount(String field) throws IOException {
			int totalCount = 0;
			for(SegmentReader reader: readers){
				int count = reader.getDocCount(field);
				if(count == -1){
					return -1;
				} else{
					totalCount += count;
				}
			}
			return totalCount;
		}

		@Override
		public final long getSumDocFreq(String field) throws IOException {
			long totalCount = 0;
			for(SegmentReader reader: readers){
				long count = reader.getSumDocFreq(field);
				if(count == -1){
					return -1;
				} else{
					totalCount += count;
				}
			}
			return totalCount;
		}

		@Override
		public long getSumTotalTermFreq(String field) throws IOException {
			long totalCount = 0;
			for(SegmentReader reader: readers){
				long count = reader.getSumTotalTermFreq(field);
				if(count == -1){
					return -1;
				} else{
					totalCount += count;
				}
			}
			return totalCount;
		}

		@Override
		public Fields getTermVectors(int doc) throws IOException {
			return null;
		}

		@Override
		public void document(int doc, StoredFieldVisitor visitor)
				throws IOException {
		}

		@Override
		protected List<IndexReader> getSequentialSubReaders() {
			// Slots that were never set are left out, so sub-readers line up only with the
			// populated segments.
			List<IndexReader> result = new ArrayList<IndexReader>(readers.length);
			for(SegmentReader reader: readers){
				if(reader != null){
					result.add(reader);
				}
			}
			return result;
		}

		@Override
		protected void doClose() throws IOException {
			// Each clone is released back to its ReadersAndUpdates before the pool entry itself is
			// released. Nulling the clone stops docFreq from using it afterwards.
			synchronized(BradatoIndexWriter.this){
				for(int i = 0; i < segments.length; i++){
					if(segments[i] != null){
						segments[i].release(readers[i]);
						BradatoIndexWriter.this.readerPool.release(segments[i]);
						readers[i] = null;
					}
				}
			}
		}
	}
	
	/**
	 * @param context
	 * @return The delete reader component of the given readerContext or null if
	 * the index reader does not contain a delete reader.
	 */
	public static DeleteReader getDeleteReader(LeafReaderContext context){
		// Walks up from the leaf through its parent contexts and returns the first DeleteReader
		// found. It returns null if the leaf has no such ancestor.
		IndexReaderContext parent = context.parent;
		while(parent != null){
			if(parent.reader() instanceof DeleteReader){
				return (DeleteReader) parent.reader();
			} else{
				parent = parent.parent;
			}
		}
		return null;
	}
	   
	/**
	 * Retrieve the version from the segments file at the given segmentFileName
	 */
	public static final long readCommitVersion(Directory directory, String segmentFileName) throws IOException {
		// The generation is taken from the file name and is checked against the header suffix
		// below.
		long generation = SegmentInfos.generationFromSegmentsFileName(segmentFileName);
		// Read the segments info:
		try (ChecksumIndexInput input = directory.openChecksumInput(segmentFileName, IOContext.READ)) {
			int magic = input.readInt();
			
			// A file that does not start with the codec magic is treated as too old a format.
			if (magic != CodecUtil.CODEC_MAGIC) {
				throw new IndexFormatTooOldException(input, magic, CodecUtil.CODEC_MAGIC, CodecUtil.CODEC_MAGIC);
		    }
			// Only segments formats 0 through 5 are accepted.
			int format = CodecUtil.checkHeaderNoMagic(input, "segments", 0, 5);

			byte[] id = null;
			// From format 4 on, the header carries a segment id and a suffix. The suffix must be
			// the generation in base 36, so generation 40 must read "14".
			if (format >= 4) {
				id = new byte[StringHelper.ID_LENGTH];
				input.readBytes(id, 0, id.length);
				CodecUtil.checkIndexHeaderSuffix(input, Long.toString(generation, Character.MAX_RADIX));
			}
			// The long right after the header is the version, and nothing beyond it is read.
			return input.readLong(); //the version
		}
	}

}
