/*
 * Manages the searchers of one engine and runs searches against them. A searcher opened by
 * newSearcher becomes pending and can be warmed from the live one. commit then makes it live, or
 * rollback drops it. Only one searcher can be pending, and newSearcher blocks until that slot is
 * free. Searchers are reference counted: every getter that increments the count requires the
 * caller to decref, and commit releases the live searcher it replaces. trySearch runs a query or
 * stream against the live searcher unless the request marks the engine offline, and each run
 * updates the shared counters for searches, time and errors.
 */
package com.bradato.lucene.search;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.cache.RewriteCache;
import com.bradato.lucene.document.DocumentReader;
import com.bradato.lucene.document.FieldExpressions;
import com.bradato.lucene.index.CommitLease;
import com.bradato.lucene.index.IndexCheckpoint;
import com.bradato.lucene.index.IndexCore;
import com.bradato.lucene.index.ZoneContext;
import com.bradato.lucene.index.ZoneVersion;
import com.bradato.lucene.schema.IndexSchema;
import com.bradato.lucene.search.facet.FacetProducer;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.lucene.search.relevancy.ScoringModel;
import com.bradato.lucene.search.row.RowDocumentBuilder;
import com.bradato.lucene.search.stream.StreamSearcher;
import com.bradato.lucene.session.SessionManager;
import com.bradato.lucene.store.TempDirectory;
import com.bradato.lucene.util.Closeables;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.platform.engine.BradatoEngine;
import com.bradato.platform.engine.EngineDef;
import com.bradato.platform.engine.EngineRequest;
import com.bradato.platform.engine.config.ScoringModelRepository;
import com.bradato.platform.streaming.QueryResponseStream;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.SearchDocumentList;
import com.bradato.util.BradatoLogger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The SearcherCore provides a single access-point for all search related activities (query, stream, response).
 */
public class SearcherCore {

	public static final String ENGINE_OFFLINE_PROPERTY = "engine.offline";
	public static final String SCORING_MODEL_PROPERTY = "scoringmodel";
	
	private static final BradatoLogger log	= BradatoLogger.getLogger(SearcherCore.class);	
	protected final AtomicInteger searcherId = new AtomicInteger(-1);
	
	private volatile int indexSize = 0;
	/**
	 * Generation of the live searcher; it is -1 until the first commit and is read and written
	 * under this object's lock.
	 */
	private long generation = -1;
	private final int searchWindowSize; 
	/**
	 * One above the configured cache row limit, so a request for exactly the configured number of
	 * rows still has its window rounded in getSearchWindow.
	 */
	private final int searchCacheMaxRows; 
	/**
	 * Live searcher; this object holds one reference to it, which commit releases when replacing
	 * it and close releases at shutdown.
	 */
	private SearcherContext current = null;
	/**
	 * Searcher opened by newSearcher and not yet committed or rolled back; while it is set,
	 * waitForPending keeps newSearcher blocked.
	 */
	private SearcherContext pending = null;
	private final String engineName;
	private final QueryRegistry queryRegistry;
	private final Resources resources;
	private final ScoringModel defaultScoringModel;
	private final ScoringModelRepository scoringModels;
	private final TempDirectory tempDirectory;
	protected final SearchConfig config;
	protected final IndexSchema schema;
	private final SessionManager sessions;
	/**
	 * Engine-specific offline key, the engine name plus ".offline", checked in
	 * getSearcher(QueryRequest) in place of the global key.
	 */
	private final String engineOfflineProperty;
	private final IndexCheckpoint checkpoint;
	private final CommitLease lease;
	
	/**
	 * Running totals updated by queryFinishedNanos, streamFinishedNanos and searchFailed; the time
	 * totals are in milliseconds.
	 */
	protected final AtomicLong searchCount = new AtomicLong(0);
	protected final AtomicLong queryTime = new AtomicLong(0);
	protected final AtomicLong streamCount = new AtomicLong(0);
	protected final AtomicLong streamTime = new AtomicLong(0);
	protected final AtomicLong errorCount = new AtomicLong(0);
	private final BradatoEngine engine;
	
	//	per-zone document counts of the searcher that is currently live
	private volatile ActiveDocuments activeDocs = null;
	
	public SearcherCore(IndexCore index, SearchConfig config, IndexSchema schema, IndexCheckpoint checkpoint) throws BradatoIOException {
		this.config = config;
		this.schema = schema;
		this.checkpoint = checkpoint;
		this.engine = index.getEngine();
		this.engineName = index.getEngineDef().getName();
		
		this.searchWindowSize = config.getSearchCacheWindow();
		this.searchCacheMaxRows = config.getSearchCacheMaxRows() + 1;
		this.queryRegistry = new QueryRegistry(index.getWriterConfig(),  config,schema);
		this.resources = engine.getResources();
		this.scoringModels = engine.getScoringModels();
		this.defaultScoringModel = index.getSimilarity();
		// Scratch space lives under the project's tmp directory, in a subfolder named by the
		// engine's qualified name; shutdown closes it.
		this.tempDirectory = new TempDirectory(getTempDirectory(index.getEngineDef()));
		
		this.sessions = new SessionManager(this);
		this.engineOfflineProperty = engineName + ".offline";
		this.lease = new CommitLease(index.getEngineDef());
		
	}

	private static File getTempDirectory(final EngineDef replica) {
		File path = new File(com.bradato.bus.Resources.getProject(), "tmp");
		return new File(path,replica.getQualifiedName());

	}
	
	public SearchConfig getSearchConfig() {
		return config;
	}
	
	public BradatoEngine getEngine() {
		return engine;
	}
	
	public String getEngineName() {
		return engineName;
	}
	
	public ActiveDocuments getActiveDocuments() {
		return activeDocs;
	}
	
	public long getSearchCount() {
		return searchCount.get();
	}
	
	public long getTotalQueryTime() {
		return queryTime.get();	
	}
	
	public long getStreamCount() {
		return streamCount.get();
	}
	
	public long getTotalStreamTime() {
		return streamTime.get();
	}
	
	public long getErrorCount() {
		return errorCount.get();
	}
	
	/**
	 * Synchronized so the read sees the value that commit sets under the same lock.
	 */
	public synchronized long getGeneration() {
		return generation;
	}
	
	public TempDirectory getTempDirectory() {
		return tempDirectory;
	}
	
	public QueryRegistry getQueryRegistry() {
		return queryRegistry;
	}
	
	public Resources getFieldResources(){
		return resources;
	}
	
	public ScoringModel getSimilarity(){
		return defaultScoringModel;
	}

	/**
	 * Falls back to the engine's default model when the repository returns null for the name.
	 */
	public ScoringModel getSimilarity(String name){
		//	check if there is a named scoring model with this name
		final ScoringModel model = scoringModels.get(name);
		return (model != null) ? model : getSimilarity();
	}
	
	/**
	 * Returns the pending searcher without incrementing its reference count, so the caller must
	 * not decref it; returns null when nothing is pending.
	 */
	public synchronized SearcherContext getNewSearcher(){
		return pending;
	}
	
	public SearcherContext getSearcher() {
		return getSearcherInternal();
	}
	
	/**
	 * The incref happens under the lock, so commit cannot release the searcher between the read
	 * and the increment; the caller must decref it. Returns null before the first commit and after
	 * close.
	 */
	protected synchronized SearcherContext getSearcherInternal() {
		if (current!=null) {
			current.incref();
			return current;
		}
		return null;
	}
	
	/**
	 * Holds a reference on the live searcher while the new one warms from it, so a concurrent
	 * commit cannot free it mid-warm; before the first commit nothing is warmed.
	 */
	public void warm(final SearcherContext newSearcher) throws BradatoIOException {
		final SearcherContext oldSearcher = getSearcherInternal();
		try {
			if (oldSearcher != null) {
				newSearcher.warm(oldSearcher);
			}		
		}
		finally {
			if (oldSearcher != null) {
				oldSearcher.decref();
			}
		}
	}
	
	/**
	 * Retrieve the current searcher or, if a pending one is available, that
	 * instead of current.  This will use refcounting to track the searchers
	 * state.
	 * 
	 * @return the SearcherContext that has been created and has
	 *         its reference count incremented
	 */
	public synchronized SearcherContext getReplicationSearcher() {
		if (pending != null) {
			pending.incref();
			return pending;
		}
		if (current != null) {
			current.incref();
			return current;
		}
		return null;
	}
	
	/**
	 * The lease is keyed by searcher id, so releaseLease must be called with the same id.
	 */
	protected void acquireLease(final long searcherId, final ZoneVersion[] commit) {
		lease.acquire(searcherId, commit);
	}
	
	protected void releaseLease(final long searcherId) {
		lease.release(searcherId);
	}
	
	/*
	 * Check the query properties for keys like "engine.offline"
	 * and return the searcher associated with this engine only if it is available for query.
	 */
	public SearcherContext getSearcher(final QueryRequest request) {
		// The global key defaults to false, and its value becomes the default for the
		// engine-specific key, so the engine key decides when both are set. Example:
		// engine.offline=true with "<engineName>.offline"=false keeps this engine searchable.
		final boolean defaultOffline = request.getProperty(ENGINE_OFFLINE_PROPERTY, false);
		//	see if this engine is actually offline or not
		if (request.getProperty(engineOfflineProperty, defaultOffline)) {
			return null;
		}
		return getSearcher();
	}
	
	/**
	 * Waits until any earlier pending searcher is committed or rolled back. It then opens a fresh
	 * searcher on the first call, or reopens from the live one, and stores the result as pending.
	 * The returned searcher must end in commit or rollback, otherwise later calls keep waiting.
	 */
	public synchronized SearcherContext newSearcher(final IndexCore core, final ZoneContext[] zones) throws BradatoIOException {
        try {
			waitForPending();
		} catch (InterruptedException e) {
			throw new BradatoIOException(IndexEngineError.OPEN_FAILED, e, "Failed to open index: commit interrupted");
		}
        try {
        	if (current==null) {
        		pending = new SearcherContext(core,this, zones);
        	}
        	else {
				pending = current.reopen(zones);
        	}
        } catch (IOException e) {
			throw new BradatoIOException(IndexEngineError.OPEN_FAILED, e, "Failed to open index: %s", e.getMessage());
		}
		return pending;
	}
	
	/**
	 * Runs with the lock already held by newSearcher; wait releases it so commit and rollback can
	 * enter, clear pending and call notifyAll. The one-second timeout only makes the loop re-check
	 * the condition.
	 */
	private synchronized void waitForPending() throws InterruptedException {
		while (pending != null) {
			log.debug("Waiting for previously pending searcher to be pushed live: %s", pending);
			wait(1000);
		}
	}
	
	protected void commit(final SearcherContext newSearcher) {
		SearcherContext previous = null;
		synchronized (this) {
			if (pending == newSearcher) {
				log.debug("Pushing searcher live: %s", newSearcher);
				//	retain the old searcher until we have updated all the statistics and notified the threads that
				//	were waiting for the pending to be pushed live
				previous = current;
				final ZoneContext[] zones = pending.getZones();
				current = pending;
				generation = pending.getGeneration();
				pending = null;
				ActiveDocuments newActiveDocs = null;
				// Built from the last zone backwards so the linked list runs in zone order: zones
				// A, B give A -> B -> null.
				for (int i = zones.length - 1; i >= 0; i--) {
					newActiveDocs = new ActiveDocuments(zones[i].getName(), zones[i].numDocs(), newActiveDocs);
				}
				activeDocs = newActiveDocs;
				// The checkpoint and activeDocs are updated before notifyAll, so a thread woken in
				// newSearcher sees them matching the new live searcher.
				checkpoint.setVersion(zones);
				notifyAll();
			} 
			else if (pending != null) {
				// this is an unexpected error, we have not support for multiple pending commits
				log.warn(SearchEngineError.INVALID_GENERATION_ERROR, "Searcher '%s' is not pending", newSearcher);
				// A searcher that is not the pending one is still released, because the caller
				// handed over its reference.
				previous = newSearcher;
			}
			//	this means pending == null; the searcher is simply released without a warning
			else {
				previous = newSearcher;
			}
		}
		// The decref happens outside the lock. previous is either the replaced live searcher (null
		// on the first commit) or the rejected searcher.
		if (previous != null) {
			previous.decref();
		}
	}
	
	/**
	 * Notify the searcher manager that a previously pending IndexSearcher will no longer be pressed live.
	 */
	protected void rollback(final SearcherContext searcher) {
		// Clears the pending slot only if this searcher holds it, waking newSearcher waiters; the
		// caller's reference is released for any non-null searcher.
		if (searcher != null) {
			synchronized (this) {
				if (searcher == pending) {
					log.debug("Rolling back searcher: %s", searcher);
					pending = null;
					notifyAll();
				}
				else if (pending != null){
					log.warn(SearchEngineError.INVALID_GENERATION_ERROR, "Searcher '%s' is not pending", searcher);
				}
			}
			searcher.decref();
		}
	}

	/**
	 * Returns the request's searcher unchanged; null means the request marks the engine offline or
	 * no searcher is live.
	 */
	private SearcherContext getSegments(final QueryRequest request) throws BradatoIOException {
		final SearcherContext segments = getSearcher(request);
		if (segments != null) {
			return segments;
		}
		return null;
	}
	
	/**
	 * Rounds rows up to the next multiple of the cache window when a cache key is given and rows
	 * is below the limit. Example: window 50 and rows 120 give mod 20 and a result of 150, while
	 * rows 100 stays 100. Without a key, or at or above the limit, rows is returned unchanged.
	 */
	public long getSearchWindow(final SearchCacheKey cacheKey, final long rows){		
		if(rows < searchCacheMaxRows && cacheKey != null){
			
			final long mod = rows % searchWindowSize;
			if(mod > 0){
				return rows + (searchWindowSize - mod);
			}else{
				return rows;
			}
		}else{
			return rows;
		}
	}
	
	public void handle(final EngineRequest request) {
		sessions.handle(request);
	}
	
	/**
	 * Returns null without counting the query when no searcher is available. Otherwise the
	 * searcher is released before the timing is recorded. A failed search is counted in both the
	 * timing totals and the error count, and the exception is rethrown.
	 */
	public QueryResponse trySearch(final QueryResponse message) throws IOException {
		final long startNanos = System.nanoTime();
		try {
			final SearcherContext segments = getSegments(message.getQueryRequest());
			if (segments == null) {
				return null;
			}
			try {
				try {
					search(segments, message);
				}
				finally {
					segments.decref();
				}
				return message;
			}
			finally {
				queryFinishedNanos(System.nanoTime() - startNanos);
			}
		}
		catch (IOException e) {
			searchFailed();
			throw e;
		}
		catch (RuntimeException e) {
			searchFailed();
			throw e;
		} catch (Error e) {
			searchFailed();
			throw e;
		}
	}
	
	public QueryResources newQueryResources(final long timestamp, final SearcherContext base) {
		return newQueryResources(timestamp, base, base.getSimilarity());
	}
	
	public QueryResources newQueryResources(final long timestamp, final SearcherContext base, final QueryRequest request) {
		// A request without the scoringmodel property passes a null name to the searcher context's
		// model lookup.
		final String scoringModel = request.getProperty(SCORING_MODEL_PROPERTY, (String)null);
		return new QueryResources(timestamp, resources, base.queryRegistry, request, base.getSimilarity(scoringModel));
	}
	
	public QueryResources newQueryResources(final long timestamp, final SearcherContext base, final ScoringModel similarity) {
		// These resources carry no request.
		return new QueryResources(timestamp, resources, base.queryRegistry, null, similarity);
	}
	/**
	 * Runs the query of the message against the given searcher and fills the
	 * message with facets, the requested documents and timings.
	 */
	protected void search(final SearcherContext segments, final QueryResponse message) throws IOException {
		final QueryRequest request = message.getQueryRequest();
		final long startNanos = System.nanoTime();
		final long offset = request.getOffset();
		// Released in the outer finally, after the searcher, so the resources outlive every use
		// below.
		final QueryResources res = newQueryResources(System.currentTimeMillis(), segments, request);
		try {
			final SearchDocsRequest searchRequest = new SearchDocsRequest(res, request, false);
			// The view limits the search to the zones named by the request.
			final SearcherView view = segments.getView(request.getZones());
			final RewriteCache rewrite = segments.rewrite(view, searchRequest.getQuery());
			final QuerySearcher searcher = new QuerySearcher(res, null, segments, view, request, searchRequest, rewrite);
			try {
				searcher.initialize();
				final FacetProducer facetProducer = new FacetProducer(searcher, request, false);

				//	go ahead and run the query search - pulling back up to the configured search depth
				final long maxOffset = config.getSearchDepth(request);	
				// Collects up to the configured search depth, which can exceed offset plus rows.
				final SearchDocs docs = searcher.search(maxOffset);		
				final long facetStartNanos = System.nanoTime();
				//	see if there is anything to facet
				if (facetProducer.size() > 0) {
					message.setFacets(facetProducer.facet(docs));
				}
				final long resultStartNanos = System.nanoTime();
				//	reduce the maxRows to what we have might documents we have actually found
				//	so that we do not iterate over too long of doc offset
				final SearchDocs.Dimension[] dimensions = docs.getDimensions();
				// With dimensions each row is a group and rows count groups; otherwise rows count
				// single documents.
				final int maxRows = dimensions != null ? dimensions.length : docs.size();
				// Example: offset 10, 20 rows and 25 found give rows=25 and 15 results. An offset
				// of 30 gives an empty list, and the row loops are skipped.
				final long rows = Math.min(offset + request.getRows(), maxRows);
				//	now build up the output for the requested rows
				final SearchDocumentList results = new SearchDocumentList(Math.max(0, (int)(rows - offset)));
				results.setNumberFound(docs.getTotalRows());
				results.setMaxScore(docs.getMaxScore());
				results.setOffset(offset);			
				if (offset < rows) {
					final DocumentReader reader = FieldExpressions.getSelectReader(searcher, request);
					try {
						long highlightNanos = 0;
						final RowDocumentBuilder rowBuilder = docs.rowBuilder(reader.builder());
						//	check if we defined dimenions when doing the faceting thus requiring us to gather the children
						if (dimensions != null) {
							// Each group becomes one document whose children are the group's rows
							// starting at its start offset. Highlight time is summed per child and
							// reset after each read so it is never counted twice.
							for (int i = (int)offset; i < rows; i++) {
								final SearchDocs.Dimension d = dimensions[i];
								final SearchDocument[] children = new SearchDocument[d.size()];
								for (int rowId = 0; rowId < children.length; rowId++) {
									try {
										children[rowId] = docs.get(reader, rowBuilder, rowId+d.getStartOffset());
										highlightNanos += reader.getHighlightNanos();
									}
									finally {
										reader.resetHighlightTime();
									}
								}
								final SearchDocument doc = reader.getGroupDocument(d.getMaxScore());
								//	attach the child documents to the new SearchDocument from the original parent
								doc.setChildDocuments(children);
								doc.setTotalChildren(d.getTotalRows());
								results.add(doc);
							}
						}
						else {
							for (int i = (int)offset; i < rows; i++) {
								try {
									final SearchDocument doc = docs.get(reader, rowBuilder, i);
									results.add(doc);
									highlightNanos += reader.getHighlightNanos();
								}
								finally {
									reader.resetHighlightTime();
								}
							}
						}
						message.setHighlightTime(LuceneUtils.nanosToMillis(highlightNanos));
					}
					finally {
						reader.close();
					}
				}
				message.setDocuments(results);
				
				// Explain text is fed back only when some entry was added.
				final QueryExplain explain = searcher.getExplain();
				explain.add("query", docs.getExplain());
				if (explain.size() > 0) {
					searcher.feedback(explain.toString());
				}
				searcher.addFeedback(message);
				final long endNanos = System.nanoTime();
				// Search time runs from method start to faceting, facet time runs to the start of
				// result building, and result time runs to the end; all are in milliseconds.
				message.setSearchTime(LuceneUtils.nanosToMillis(facetStartNanos - startNanos));
				message.setFacetTime(LuceneUtils.nanosToMillis(resultStartNanos - facetStartNanos));
				message.setResultTime(LuceneUtils.nanosToMillis(endNanos - resultStartNanos));
			}
			finally {
				searcher.decref();
			}
		}
		finally {
			res.release();
		}
	}
	
	/**
	 * Returns false when no searcher is available and true once the stream search ends normally.
	 * Unlike the query path, the stream count and time are recorded in every case, including when
	 * no searcher is available and when the search throws.
	 */
	public boolean trySearch(final QueryResponseStream stream, final QueryRequest request) throws IOException {
		boolean completed = false;
		final long startNanos = System.nanoTime();
		try {
			final SearcherContext segments = getSegments(request);
			if (segments == null) {
				return completed;
			}
			try {
				QueryResources res = newQueryResources(System.currentTimeMillis(), segments,request);
				try {
					final SearchDocsRequest searchRequest = new SearchDocsRequest(res, request, true);
					final StreamSearcher searcher = new StreamSearcher(res, segments, segments.getView(request.getZones()), stream, request, searchRequest);
					try {
						searcher.initialize();
						searcher.search(request);
						completed = true;
						return completed;
					}
					finally {
						searcher.decref();
					}
				}
				finally {
					res.release();
				}
			}
			finally {
				segments.decref();
			}
		}
		catch (IOException e) {
			searchFailed();
			throw e;
		}
		catch (RuntimeException e) {
			searchFailed();
			throw e;
		} 
		catch (Error e) {
			searchFailed();
			throw e;
		}
		finally {
			streamFinishedNanos(System.nanoTime() - startNanos);
		}
	}
	
	public void searchFailed() {
		errorCount.incrementAndGet();
	}
	
	public void streamFinishedNanos(final long nanos) {
		streamCount.incrementAndGet();
		// Each call adds at least 1 ms, so a sub-millisecond run still moves the total.
		streamTime.addAndGet(Math.max(LuceneUtils.nanosToMillis(nanos), 1));
	}
	
	public void queryFinishedNanos(final long nanos) {
		searchCount.incrementAndGet();
		queryTime.addAndGet(Math.max(LuceneUtils.nanosToMillis(nanos), 1));
	}
	
	/**
	 * Rolls back any pending searcher and drops this object's reference to the live one.
	 */
	public void close() {
		synchronized (this) {
			if (pending!=null) {
				pending.rollback();
			}
			if (current!=null) {
				current.decref();
				current = null;
			}
		}
	}

	/**
	 * The temp directory is closed even if closing the lease throws.
	 */
	public void shutdown() {
		try {
			lease.close();
		}
		finally {
			Closeables.close(tempDirectory);
		}
	}

	/**
	 * One node per zone of the live searcher, linked in zone order and ending with next null;
	 * commit replaces the whole list at once.
	 */
	public static final class ActiveDocuments {
		public final String zoneName;
		public final long count;
		public final ActiveDocuments next;
		
		public ActiveDocuments(final String zoneName,final long count, final ActiveDocuments next) {
			this.zoneName = zoneName;
			this.count = count;
			this.next = next;
		}
	}
}
