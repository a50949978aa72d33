/*
 * Holds one refcounted snapshot of an index's zones together with the schema, search limits and
 * per-snapshot caches used to query it. Construction increfs every zone and takes a lease from the
 * searcher core keyed by a fresh searcher id. The decref that brings the count to zero calls
 * close, which closes views, clears caches, decrefs the zones and releases the lease. Views over
 * zone subsets are opened lazily and kept per zone key. open() installs the real caches, warm()
 * replays a previous context's cached keys against this one, and reopen() yields a successor when
 * the zone array changes.
 */
package com.bradato.lucene.search;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.cache.CacheStatistics;
import com.bradato.lucene.cache.ClauseCache;
import com.bradato.lucene.cache.FilterCache;
import com.bradato.lucene.cache.JoinCacheCore;
import com.bradato.lucene.cache.RewriteCache;
import com.bradato.lucene.cache.SearchCacheConfig;
import com.bradato.lucene.document.fields.QueryScore;
import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.index.IndexCore;
import com.bradato.lucene.index.ZoneContext;
import com.bradato.lucene.index.ZoneReader;
import com.bradato.lucene.index.ZoneVersion;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.IndexSchema;
import com.bradato.lucene.search.join.ClauseKey;
import com.bradato.lucene.search.join.JoinConfig;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.lucene.search.relevancy.ScoringModel;
import com.bradato.lucene.util.ordinal.JoinKey;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.platform.util.cache.Cache;
import com.bradato.platform.util.cache.EmptyCache;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.lucene.store.AlreadyClosedException;

/**
 * Encapsulates a search context.
 * <p/>
 * Contains a version of the index state and related components such as schema, caches, etc.
 * <p/>
 * Refcounted through incref/decref; the last decref closes the context.
 */
public final class SearcherContext {

	private static final BradatoLogger log = BradatoLogger.getLogger(SearcherContext.class);

	/**
	 * Starts at one, so whoever constructs the context owns the first reference; close runs when
	 * decref brings the count to zero.
	 */
	private final AtomicInteger refcount = new AtomicInteger(1);
	/**
	 * Serializes view creation, reopen and close, so no view can be added to the map after close
	 * has emptied it.
	 */
	private final Object openMutex = new Object();
	private final AtomicBoolean open = new AtomicBoolean(true);
	private final int searcherId;

	private final ZoneContext[] zones;
	protected final QueryRegistry queryRegistry;
	protected final SearchCacheConfig cacheConfig;
	protected final IndexSchema schema;
	protected final IndexCore indexCore;
	protected final SearcherCore searcherCore;
	private final int maxDoc;

	private final long indexSize;
	private final int searchWindowSize;
	private final int searchCacheMaxRows;
	private final long searchMaxRows;
	private final boolean warmFieldCaches; // prewarm zone field caches ?
	/**
	 * The four caches start as empty instances and are replaced with configured caches only in
	 * open(), so caching takes effect only after open() runs.
	 */
	private Cache<SearcherView.CacheKey<BradatoQuery>, FilterCache> filterCache = EmptyCache.getInstance();
	private Cache<SearchCacheKey, SearchDocs> searchCache = EmptyCache.getInstance();
	private Cache<SearcherView.CacheKey<ClauseKey>, ClauseCache> clauseCache = EmptyCache.getInstance();
	private Cache<SearcherView.CacheKey<BradatoQuery>, RewriteCache> rewriteCache = EmptyCache.getInstance();
	private final JoinCacheCore joinCaches = new JoinCacheCore();
	private final CacheStatistics searchCacheStats;
	private final CacheStatistics filterCacheStats;
	private final JoinConfig joinConfig;

	/**
	 * Views are memoized per ZoneKey and closed together in close().
	 */
	private final ConcurrentHashMap<ZoneKey, SearcherView> views = new ConcurrentHashMap<ZoneKey, SearcherView>();
	private final ZoneKey defaultZoneKey;

	/**
	 * Accumulates time from search-cache warming and autowarm queries; preSearch reports the
	 * running total to the search cache statistics.
	 */
	private long searchAutoWarmNanos = 0l;
	private final List<Map.Entry<String, QueryRequest>> autowarm = new ArrayList<>(10);

	/**
	 * Open a new index context, and note the corresponding lease
	 */
	public SearcherContext(IndexCore index, SearcherCore core, ZoneContext[] zones) throws IOException {
		log.debug("Opening new SearcherContext",  new Object[0]);
		// Each context takes the next value from the core's shared counter; the id doubles as the
		// generation and as the lease key released in close.
		this.searcherId = core.searcherId.incrementAndGet();
		this.indexCore = index;
		this.searcherCore = core;
		this.zones = zones;
		this.schema = core.schema;
		this.queryRegistry = core.getQueryRegistry();
		this.cacheConfig = index.getCacheConfig();
		this.defaultZoneKey = ZoneContext.getDefaultView(zones);

		SearchConfig config = core.config;
		this.searchMaxRows = config.getSearchMaxRows();
		this.searchWindowSize = config.getSearchCacheWindow();
		// One is added because setSearchDocs admits results with size strictly below this value: a
		// configured maximum of 100 becomes 101, so a 100-row result is cached and a 101-row
		// result is not.
		this.searchCacheMaxRows = config.getSearchCacheMaxRows() + 1;
		this.warmFieldCaches = index.getEngineDef().getMode().searcher;
		this.joinConfig = config.getJoinConfig();

		this.maxDoc = ZoneContext.maxDoc(zones);
		this.indexSize = ZoneContext.numDocs(zones);

		this.searchCacheStats = cacheConfig.getSearchCacheStatistics();
		this.filterCacheStats = cacheConfig.getFilterCacheStatistics();

		// Each zone gains a reference for this context's lifetime; close() releases them with a
		// matching decref.
		for(int i = 0; i < zones.length; i++) {
			zones[i].incref();
		}

		core.acquireLease(searcherId, ZoneVersion.valueOf(zones));
	}

	/**
	 * Reopen with new zones
	 */
	private SearcherContext(SearcherContext base, ZoneContext[] zones) throws IOException {
		// Copies configuration, schema and statistics objects from the base context, but not its
		// caches, views or autowarm queries; the successor starts with empty caches until open()
		// is called.
		this.zones = zones;
		this.indexCore = base.indexCore;
		this.searcherCore = base.searcherCore;
		this.schema = base.schema;
		this.queryRegistry = base.queryRegistry;
		this.searchMaxRows = base.searchMaxRows;
		this.searchWindowSize = base.searchWindowSize;
		this.searchCacheMaxRows = base.searchCacheMaxRows;
		this.warmFieldCaches = base.warmFieldCaches;
		this.cacheConfig = base.cacheConfig;
		this.searchCacheStats = base.searchCacheStats;
		this.filterCacheStats = base.filterCacheStats;
		this.joinConfig = base.joinConfig;

		this.defaultZoneKey = ZoneContext.getDefaultView(zones);
		this.maxDoc = ZoneContext.maxDoc(zones);
		this.indexSize = ZoneContext.numDocs(zones);

		// The successor gets its own id and lease, independent of the base context's.
		this.searcherId = searcherCore.searcherId.incrementAndGet();

		for(int i = 0; i < zones.length; i++) {
			zones[i].incref();
		}

		searcherCore.acquireLease(searcherId, ZoneVersion.valueOf(zones));
	}

	private ZoneKey getZoneKey(Set<String> selectedZones) {
		// A null or empty selection falls back to the precomputed default view key.
		if(selectedZones == null || selectedZones.size() == 0) {
			return defaultZoneKey;
		}
		// Collects zone indices in zone order. A zone is chosen when its name is selected, or when
		// it is visible and "*" is selected. With zones [a visible, b hidden, c visible], {"*"}
		// gives ids [0,2] and {"*","b"} gives [0,1,2]. The array is sized for every zone, and
		// count marks how many entries are used.
		int[] zoneIds = new int[zones.length];
		int count = 0;
		for(int i = 0; i < zones.length; i++) {
			if(selectedZones.contains(zones[i].getName())) {
				zoneIds[count] = i;
				count++;
			} else if(zones[i].isVisible() && selectedZones.contains("*")) {
				zoneIds[count] = i;
				count++;
			}
		}
		return new ZoneKey(zoneIds, count);
	}

	public SearcherView getDefaultView() throws IOException {
		return getView(defaultZoneKey);
	}

	private SearcherView openView(ZoneKey zoneKey) throws IOException {
		// Opens a reader over the key's zones and, only if real-time-field zones exist, a second
		// reader over those. The finally blocks drop this method's reference on each reader
		// whether or not the view is built.
		final CoreReader reader = CoreReader.open(indexCore.getFieldResources(), this.schema, zoneKey.getIndexReaders(zones));
		try {
			final ZoneReader[] rtfZones = zoneKey.getRealTimeFields(zones);
			if(rtfZones.length == 0) {
				return new SearcherView(zoneKey, reader);
			}
			final CoreReader rtf = CoreReader.open(indexCore.getFieldResources(), this.schema, rtfZones);
			try {
				return new SearcherView(zoneKey, reader, rtf);
			} finally {
				LuceneUtils.decref(getClass(), rtf);
			}
		} finally {
			LuceneUtils.decref(getClass(), reader);
		}
	}

	public SearcherView getView(ZoneKey zoneKey) throws IOException {
		// The lock-free lookup serves existing views. On a miss, the mutex re-check stops two
		// threads from opening the same view, and the open flag check stops a view from being
		// created after close has cleared the map.
		SearcherView view = views.get(zoneKey);
		if(view == null) {
			synchronized(openMutex) {
				view = views.get(zoneKey);
				if(view == null) {
					if(!open.get()) {
						throw new AlreadyClosedException("Already Closed");
					}
					view = openView(zoneKey);
					views.put(zoneKey, view);
				}
			}
		}
		return view;
	}

	public SearcherView getView(Set<String> selectedZones) throws IOException {
		return getView(getZoneKey(selectedZones));
	}

	public QueryResources newQueryResources() {
		return searcherCore.newQueryResources(System.currentTimeMillis(), this);
	}

	/**
	 * reopen the searcher -- returns a new searcher if the zones changed, null if no update,
	 * or a fresh searcher if already closed
	 */
	protected SearcherContext reopen(ZoneContext[] newZones) throws IOException {
		// Zones are compared by identity: the same length and the same ZoneContext at every
		// position means nothing changed, and null is returned. A closed context cannot serve as a
		// base, so it builds a fresh context from the core instead of copying itself.
		synchronized(openMutex) {
			if (open.get()) {
				boolean newSearcher = false;
				if (newZones.length != this.zones.length) {
					newSearcher = true;
				} else {
					for(int i = 0; i < zones.length; i++) {
						if(zones[i] != newZones[i]) {
							newSearcher = true;
							break;
						}
					}
				}
				return newSearcher ? new SearcherContext(this, newZones) : null;
			} else {
				return new SearcherContext(indexCore, searcherCore, newZones);
			}
		}
	}

	public int getSearcherId() {
		return searcherId;
	}

	public IndexSchema getIndexSchema() {
		return this.schema;
	}

	public FieldDef getFieldInfo(String name) throws BradatoIOException {
		return schema.getField(name);
	}

	public void incref() {
		refcount.incrementAndGet();
	}

	public void decref() {
		// Only the decrement that reaches exactly zero closes; further decrefs drive the count
		// negative without closing again.
		if(refcount.decrementAndGet() == 0) {
			this.close();
		}
	}

	public String getEngineName() {
		return indexCore.getEngineName();
	}

	public JoinConfig getJoinConfig() {
		return this.joinConfig;
	}

	public SearchCacheConfig getCacheConfig() {
		return cacheConfig;
	}

	public ZoneContext[] getZones() {
		return zones;
	}

	/* Get the default scoring model of the searcher core.
	 * @return the scoring model
	 */
	public ScoringModel getSimilarity() {
		return searcherCore.getSimilarity();
	}

	public ScoringModel getSimilarity(String variant) {
		return searcherCore.getSimilarity(variant);
	}

	/*
	 * If search window size greater than the max allowed rows, throw exception
	 */
	public void checkSearchWindow(long rows) throws BradatoIOException {
		// A limit of zero disables the check. With a limit of 1000, a request for 1000 rows passes
		// and one for 1001 throws QUERY_LIMIT_EXCEEDED.
		if(searchMaxRows != 0 && rows > searchMaxRows) {
			throw new BradatoIOException(SearchEngineError.QUERY_LIMIT_EXCEEDED, "Maximum search rows of '%d' has been exceeded: %d", searchMaxRows, rows);
		}
	}

	public void open() throws BradatoIOException {
		log.debug("Initializing SearchEngine generation %d", getSearcherId());
		// Zone caches are loaded eagerly only when the engine mode's searcher flag is set; null
		// entries in the zone array are skipped.
		if(warmFieldCaches)
		{
			for(ZoneContext zone : zones){
				if(zone != null){
					zone.loadCaches();
				}
			}
		}
		// Replaces the empty placeholder caches, so lookups and stores made before open() do not
		// persist.
		this.clauseCache = cacheConfig.newClauseCache();
		this.filterCache = cacheConfig.newFilterCache();
		this.searchCache = cacheConfig.newSearchCache();
		this.rewriteCache = cacheConfig.newSearchCache();
	}

	public JoinKey getJoinCache(Resources resources, SearcherView searcher, FieldDef a, FieldDef b) throws IOException {
		return joinCaches.get(resources, searcher, a, b);
	}

	public ClauseCache getClauseCache(SearcherView searcher, ClauseKey key) {
		return clauseCache.get(searcher.newCacheKey(key));
	}

	public ClauseCache setClauseCache(SearcherView searcher, ClauseKey key, ClauseCache cache) {
		clauseCache.put(searcher.newCacheKey(key), cache);
		return cache;
	}

	public FilterCache getFilterCache(SearcherView searcher, BradatoQuery key) {
		// Only a lookup is counted here; no hit statistic is recorded for filter lookups.
		filterCacheStats.cacheLookup();
		return filterCache.get(searcher.newCacheKey(key));
	}

	public FilterCache setFilterCache(SearcherView searcher, BradatoQuery requesthc, FilterCache docs) {
		filterCacheStats.cacheInsert();
		filterCache.put(searcher.newCacheKey(requesthc), docs);
		return docs;
	}

	protected SearchDocs getSearchDocs(SearchCacheKey key) {
		// A null key marks a request as not cacheable: it returns null without touching the
		// statistics.
		if(key != null) {
			searchCacheStats.cacheLookup();
			SearchDocs result = searchCache.get(key);
			if(result != null) {
				searchCacheStats.cacheHit();
				return result;
			}
		}
		return null;
	}

	public RewriteCache rewrite(SearcherView searcher, BradatoQuery query) throws IOException {
		// Rewrites are cached per view and query. On a miss, the query is rewritten against the
		// view's index reader and the result is stored for later calls.
		final SearcherView.CacheKey<BradatoQuery> key = searcher.newCacheKey(query);
		RewriteCache cacheHit = rewriteCache.get(key);
		if(cacheHit == null) {
			final RewriteCache result = RewriteCache.valueOf(searcher.getIndexReader(), query);
			rewriteCache.put(key, result);
			return result;
		}
		return cacheHit;
	}

	public RewriteCache rewrite(QueryResources res, SearcherView searcher, QueryScore input) throws IOException {
		final SearcherView.CacheKey<BradatoQuery> key = searcher.newCacheKey(input.getQuery());
		RewriteCache cacheHit = rewriteCache.get(key);
		if(cacheHit == null) {
			// Real-time queries are rewritten against the view's real-time-field reader. The
			// rewrite is recorded in the query resources only on a cache miss.
			CoreReader reader = input.isRealTime() ? searcher.rtf : searcher.reader;
			final RewriteCache result = RewriteCache.valueOf(reader, input.getQuery());
			rewriteCache.put(key, result);
			res.addRewrite(input.getQuery(), result.getQuery());
			return result;
		}
		return cacheHit;
	}

	protected void setSearchDocs(SearchCacheKey key, SearchDocs result) {
		if(key != null && result.size() < searchCacheMaxRows) {
			searchCacheStats.cacheInsert();
			searchCache.put(key, result);
		}
	}

	public void addAutoWarmQuery(Map.Entry<String, QueryRequest> query) {
		// The autowarm list has its own monitor, so queries can be queued while preSearch is
		// running.
		synchronized (autowarm) {
			autowarm.add(query);
		}
	}

	/**
	 * Execute the autowarm queries, cache the results.
	 */
	public void preSearch() {
		// Runs each queued query once through the searcher core; a failure is logged and the loop
		// moves on. The list is cleared afterwards, and the accumulated warm time is reported even
		// when nothing was queued.
		synchronized (autowarm) {
			if (autowarm.size() > 0) {
				log.info("Running %d autowarm queries: %s", autowarm.size(), this);
				for (Map.Entry<String, QueryRequest> entry : autowarm) {
					final long startNanos = System.nanoTime();
					try {
						log.debug("Running autowarm query %s", entry.getKey());
						searcherCore.search(this, new QueryResponse(entry.getValue()));
					} catch (final Exception e) {
						log.warn(SearchEngineError.AUTO_WARM_ERROR, e, "Failed to execute auto warm query: %s with request %s", //
								entry.getKey(), entry.getValue());
					}
					searchAutoWarmNanos += System.nanoTime() - startNanos;
				}
				autowarm.clear();
				log.info("Autowarm queries complete");
			}
		}
		searchCacheStats.autowarm(LuceneUtils.nanosToMillis(searchAutoWarmNanos));
	}

	private Set<String> getZones(ZoneKey zoneKey) {
		// Maps zone ids to names, so a key built in another context can be resolved against this
		// context's zone layout by name.
		Set<String> names = new HashSet<>();
		for(int zoneId : zoneKey.zoneIds) {
			names.add(zones[zoneId].getName());
		}
		return names;
	}

	public void warm(SearcherContext searcher) throws BradatoIOException {
		// Warms the search cache first from the previous context's search keys, then the filter
		// cache from its filter keys. Each key is evaluated through a view of this context chosen
		// by the old key's zone names. Filter warming is timed separately, and its time goes to
		// the filter cache statistics.
		Iterable<SearchCacheKey> requests = searcher.searchCache.autoWarmKeys();
		for(SearchCacheKey key : requests) {
			warm(searcher.getZones(key.zoneKey), key);
		}
		long startNanos = System.nanoTime();

		QueryResources qres = this.newQueryResources();
		try {
			// The filter keys are read from the previous searcher's filterCache.
			Iterable<SearcherView.CacheKey<BradatoQuery>> filters = searcher.filterCache.autoWarmKeys();
			for (SearcherView.CacheKey<BradatoQuery> key : filters) {
				Set<String> selectedZones = searcher.getZones(key.zoneKey);
				SearcherView view;
				try {
					view = getView(selectedZones);
					QuerySearcher context = new QuerySearcher(qres, this, view);
					try {
						context.getFilterDocs(key.cacheKey);
					} finally {
						context.decref();
					}
				} catch (final IOException e) {
					// For a wrapped IOException, the cause's message is logged instead of the
					// wrapper's. Failures on one key never stop warming of the remaining keys.
					Throwable cause = e.getCause();
					if (cause == null) {
						log.debug("Failed to cache auto warm query %s: %s", key.cacheKey,
								e.getMessage());
					} else {
						log.debug("Failed to cache auto warm query %s: %s", key.cacheKey,
								cause.getMessage());
					}
				} catch (final Throwable e) {
					log.debug("Failed to cache auto warm query %s: %s", key.cacheKey, e);
				}

			}
		} finally {
			qres.release();
		}

		cacheConfig.getFilterCacheStatistics().autowarm(LuceneUtils.nanosToMillis(System.nanoTime() - startNanos));
	}

	/**
	 * Get search results for a query request to populate the cache
	 */
	private void warm(Set<String> selectedZones, SearchCacheKey key) {
		long startNanos = System.nanoTime();

		// The query resources use the cached request's own scoring model, so warmed results match
		// what that request would score.
		QueryResources qres = searcherCore.newQueryResources(System.currentTimeMillis(), this, key.request.getScoringModel());
		try {
			SearcherView view = this.getView(selectedZones);

			RewriteCache rewrite = rewrite(view, key.request.getQuery());
			QuerySearcher context = new QuerySearcher(qres, null, this, view, null, key.request, rewrite);
			try {
				context.initialize();
				// Fetches a full window of searchWindowSize rows and stores the result under a key
				// rebuilt for this context's view. This store goes directly to the cache rather
				// than through setSearchDocs.
				SearchDocs result = context.search(searchWindowSize);
				searchCacheStats.cacheInsert();
				searchCache.put(key.newKey(context, view.zoneKey), result);
			} finally {
				context.decref();
			}
		} catch (final IOException e) {
			Throwable cause = e.getCause();
			if(cause == null) {
				log.debug("Failed to cache auto warm query %s: %s", key.request, e.getMessage());
			} else {
				log.debug("Failed to cache auto warm query %s: %s", key.request, cause.getMessage());
			}
		} catch (final Throwable e) {
			log.debug("Failed to cache auto warm query %s: %s", key.request, e.getMessage());
		} finally {
			qres.release();
		}
		// Elapsed time is added whether the warm query succeeded or failed.
		searchAutoWarmNanos += System.nanoTime() - startNanos;
	}

	public void commit() {
		log.debug("Commiting searcher: %s", this);
		// If the core's commit throws, rollback runs and the original exception still propagates
		// to the caller.
		boolean success = false;
		try {
			searcherCore.commit(this);
			success = true;
		} finally {
			if(!success) {
				this.rollback();
			}
		}
	}

	public void rollback() {
		log.debug("Rolling back searcher: %s", this);
		searcherCore.rollback(this);
	}

	public void close() {
		synchronized(openMutex) {
			// getAndSet makes close run once, however many times it is called. The nested finally
			// blocks ensure zones are decref'd even if closing a view or a cache fails, and the
			// lease is released even if a zone decref fails. Statistics are released before each
			// cache is cleared.
			if(open.getAndSet(false)) {
				log.debug("Closing %s", this);
				try {
					try {
						for (SearcherView view : views.values()) {
							view.close();
						}
						views.clear();

						joinCaches.close();
						clauseCache.clear();

						// release and reset search cache
						searchCacheStats.release(searchCache);
						searchCache.clear();

						// release and reset filter cache
						filterCacheStats.release(filterCache);
						filterCache.clear();
					} finally {
						for(int i = 0; i < zones.length; i++) {
							zones[i].decref();
						}
					}
				} finally {
					searcherCore.releaseLease(searcherId);
				}
			}
		}
	}

	public QueryRegistry getQueryRegistry() {
		return queryRegistry;
	}

	public long getGeneration() {
		// The generation is the searcher id, so successive contexts from one core have increasing
		// generations.
		return this.searcherId;
	}

	/**
	 * Total (live) size of the index.
	 * @return count of the number of documents.
	 */
	public long getIndexSize() {
		// Fixed at construction from the zones' live document counts; it does not follow later
		// deletions.
		return indexSize;
	}

	/**
	 * Return the maxDoc() for all zones.
	 * @return the maxDoc over all zones
	 */
	public int maxDoc() {
		return this.maxDoc;
	}

	@Override
	public String toString() {
		return String.format("SearcherContext [id = %d] [documents = %d]",
			getSearcherId(),
			getIndexSize()
			);
	}
}
