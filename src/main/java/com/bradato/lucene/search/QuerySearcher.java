/*
 * Runs one search request against one searcher view and acts as the query context that weights and
 * collectors call back into. initialize() builds the facet, group-by or sort field contexts from
 * the request. search(maxOffset) then consults the searcher's result cache, builds the weight,
 * picks a collector and chains a facet collector over it, runs the search, syncs with the session
 * twice and caches the response unless the weight forbids it. Filter and clause results are read
 * from and written to searcher-level caches keyed by the view. Closeables registered along the way
 * are chained and closed in doClose, which also drops the searcher and view.
 */
package com.bradato.lucene.search;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.cache.ClauseCache;
import com.bradato.lucene.cache.FilterCache;
import com.bradato.lucene.cache.RewriteCache;
import com.bradato.lucene.document.CacheMode;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldContext;
import com.bradato.lucene.document.FieldExpressions;
import com.bradato.lucene.document.RemoteMode;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.search.acl.AccessControlContext;
import com.bradato.lucene.search.acl.NullAccessControl;
import com.bradato.lucene.search.collapse.CollapseCollector;
import com.bradato.lucene.search.facet.Facet;
import com.bradato.lucene.search.facet.FacetBuilder;
import com.bradato.lucene.search.facet.FacetInfo;
import com.bradato.lucene.search.filter.FilterDocs;
import com.bradato.lucene.search.groupby.DefaultGroupCollector;
import com.bradato.lucene.search.groupby.GroupByIndex;
import com.bradato.lucene.search.groupby.RemoteGroupReceiver;
import com.bradato.lucene.search.groupby.SortGroupCollector;
import com.bradato.lucene.search.join.ClauseKey;
import com.bradato.lucene.search.join.JoinConfig;
import com.bradato.lucene.search.join.cardinality.Cardinality;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.search.query.WeightContext;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.lucene.search.relevancy.ScoringModel;
import com.bradato.lucene.search.row.DefaultRowCollector;
import com.bradato.lucene.search.row.NullRowEnum;
import com.bradato.lucene.search.row.RowEnum;
import com.bradato.lucene.search.row.SortRowCollector;
import com.bradato.lucene.search.rtf.RealTimeFieldSearcher;
import com.bradato.lucene.search.sort.SortInfo;
import com.bradato.lucene.session.ChannelClosedException;
import com.bradato.lucene.session.Session;
import com.bradato.lucene.session.SessionFieldStatistics;
import com.bradato.lucene.store.TempDirectory;
import com.bradato.lucene.util.Closeables;
import com.bradato.lucene.util.DocIdList;
import com.bradato.lucene.util.InternalId;
import com.bradato.lucene.util.SegmentDoc;
import com.bradato.lucene.util.ordinal.JoinKey;
import com.bradato.lucene.util.resources.MemoryTracker;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.JoinFacetMode;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.relevancy.RelevancyFeature;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.TermStatistics;

public class QuerySearcher extends BradatoSearcher {
	
	/**
	 * Not final because doClose sets it to null; any method reading it after close sees null.
	 */
	private SearcherContext searcher;
	protected SearcherView view;
	private final ScoringModel similarity;
	protected final QueryResources resources;
	private final Session session;
	/**
	 * Head of a chain of registered closeables built by register(); null until the first
	 * registration.
	 */
	private Closeable references = null;
	private final QueryRegistry queryRegistry;
	/**
	 * Starts as the shared no-op instance; setAccessControl swaps it and returns the old one so
	 * callers can restore it.
	 */
	private AccessControlContext acl = NullAccessControl.getInstance();
	private WeightContext weightContext = WeightContext.getInstance();
	/**
	 * Created on first use, so getFeedback and getWarnings return null until a message has been
	 * added.
	 */
	private List<String> feedback = null;
	private List<String> warnings = null;
	protected final SearchDocsRequest request;
	private final QueryRequest queryRequest;
	/**
	 * Set by initializeWeight; getWeight builds it on demand with zero rows if search has not done
	 * so.
	 */
	private BradatoWeight queryWeight = null;
	private FieldContext groupFields = null;
	private FieldContext sortFields = null;
	private FacetContext facetFields = null;
	private RemoteGroupReceiver remoteGroups = null;
	private FacetHits facetDocs = null;
	private final JoinFacetMode facetMode;
	private final String[] tables;
	
	private final InternalId internalId = new InternalId();
	private final SegmentDoc segmentDoc = new SegmentDoc();
	/*
	 * Feedback messages are only kept when debugging or including metadata is turned on
	 */
	private final boolean infoLevel;
	
	private final RewriteCache rewrite;
	
  /**
   * Builds a searcher with no session, request, query request or rewrite cache, and with facet
   * mode fixed to DISTINCT. Parameter and locale getters fall back to defaults, but methods that
   * dereference request, such as getSeed, initialize and initializeWeight, fail on a searcher
   * built this way.
   */
  public QuerySearcher(QueryResources resources, SearcherContext searcher, SearcherView view) {
  	super(searcher.searcherCore.config, searcher.schema, view.getIndexReader());
  	this.similarity = resources.getSimilarity();
  	this.resources = resources; 
  	this.searcher = searcher;
  	this.view = view;
  	this.session = null;
  	this.queryRegistry = resources.getQueryRegistry();
  	this.tables = resources.getTables();
  	this.request = null;
  	this.infoLevel = false;
  	this.queryRequest = null;
  	this.facetMode = JoinFacetMode.DISTINCT;
  	this.rewrite = null;
  }
  
  public QuerySearcher(QueryResources resources, 
  		SearcherContext searcher, SearcherView view, 
  		QueryRequest queryRequest, SearchDocsRequest request) {
  	
  	// Delegates with no session and no rewrite cache, so statistics come only from the index.
  	this(resources, null, searcher, view, queryRequest, request, null);
  }
  
  public QuerySearcher(QueryResources resources, 
  		final Session session, SearcherContext searcher, SearcherView view, 
  		QueryRequest queryRequest, SearchDocsRequest request, RewriteCache rewrite) {
  	
  	super(searcher.searcherCore.config, searcher.schema, view.getIndexReader());
  	this.tables = resources.getTables();
  	this.searcher = searcher;
  	this.view = view;
  	this.session = session;
  	this.similarity = resources.getSimilarity();
  	this.resources = resources;
  	this.queryRegistry = resources.getQueryRegistry();
  	this.request = request;
  	this.queryRequest = queryRequest;
  	// Feedback is kept only when the query request asks for metadata or debug output; without a
  	// query request it is off.
  	this.infoLevel = queryRequest != null ? queryRequest.isIncludeMetadataInResponse() || queryRequest.isDebug() : false;
  	// Unlike the view-only constructor, this one needs a non-null request.
  	this.facetMode = request.getJoinFacetMode();
  	this.rewrite = rewrite;
  }

	public RelevancyFeature[] getFeatures() {
		return request != null ? request.getFeatures() : null;
	}
	
	public SessionFieldStatistics getFieldStatistics() {
		return rewrite != null ? rewrite.getStatistics() : null;
	}
	
	@Override
	protected String getComponentName() {
		return searcher.indexCore.getEngineName();
	}

	public JoinFacetMode getFacetMode() {
		return facetMode;
	}
	
	/**
	 * Without a query request every lookup yields null or the supplied default.
	 */
	public Object getParameter(String name) {
		return queryRequest != null ? queryRequest.getProperty(name) : null;
	}
	
	@Override
	public long getParameter(String name, long defaultValue) {
		return queryRequest != null ? queryRequest.getProperty(name, defaultValue) : defaultValue;
	}

	@Override
	public int getParameter(String name, int defaultValue) {
		return queryRequest != null ? queryRequest.getProperty(name, defaultValue) : defaultValue;
	}
	
	@Override
	public JoinKey getJoinCache(FieldDef primary, FieldDef foreign) throws IOException {
		// A null foreign field asks for a join of the primary field against itself.
		if ( foreign == null ) {
			return searcher.getJoinCache(getResources(), view, primary, primary);
		} else {
			return searcher.getJoinCache(getResources(), view, primary, foreign);
		}
	}
	
	public FacetInfo getFacetStatistics(FieldDef field, DocIdList[] filter) throws IOException {
		// Zero to Integer.MAX_VALUE places no bound on term frequency.
		return getFacetStatistics(field, filter, 0, Integer.MAX_VALUE);
	}
	
	/**
	 * Counts the documents that contain the term, weighted by the per-segment filter. The filter
	 * array must hold one entry per segment, in the same order as reader.getSegment. Each matching
	 * doc adds numValues(doc), so a doc can count more than once. Example: docs 3 and 5 match in
	 * segment 0, with 1 and 2 values, giving 3.
	 */
	private int docFreq(DocIdList[] filter, Term term) throws IOException {
		int docFreq = 0;
		for(int i=0; i < reader.size(); i++) {
			LeafReaderContext context = reader.getSegment(i);
			// Null when the segment has no postings for the term; that segment then adds nothing.
			PostingsEnum docs = context.reader().postings(term, 0);
			if (docs != null) {
				DocIdList f = filter[i];
				for (int doc = docs.nextDoc(); doc!=PostingsEnum.NO_MORE_DOCS; doc = docs.nextDoc()) {
					docFreq += f.numValues(doc);
				}
			}
		}
		return docFreq;
	}
	
	public FacetInfo getFacetStatistics(FieldDef field, DocIdList[] filter, 
  		int minTermFreq, int maxTermFreq) throws IOException {
		
		// Counts the filtered docs listed under the lower-cased field name in the ".fields" field.
		// When none match, null is returned without loading the facet.
		int docFreq = docFreq(filter, new Term(".fields", field.getName().toLowerCase()));
		if (docFreq != 0) {
			Facet facet = reader.getFacet(getResources(), field);
			if (facet != null) {
				return facet.getStatistics(filter, docFreq, minTermFreq, maxTermFreq);
			}
		}
		return null;
	}
  
  public boolean isMultiPartition() {
  	// More than one port means results come from several partitions, which turns on the remote
  	// facet and group receivers in initialize.
  	return Session.getPortCount(session) > 1;
  }
  
  public int getBufferSize() {
  	return 16384;
  }
  
  public SearchDocsRequest getSearchRequest() {
  	return request;
  }
  
  @Override
  public Locale getLocale() {
  	return queryRequest != null ? queryRequest.getLocale() : null;
  }
  
  @Override
  public TimeZone getTimeZone() {
  	return request != null ? request.getTimeZone() : null;
  }

  public long getSeed() {
  	// Reads request without a null check, unlike the other request getters.
  	return request.getSeed();
  }
  
  @Override
  public int getTableCount() {
  	return tables.length;
  }
  
  @Override
  public String getTableName(int tableId) {
  	return tables[tableId];
  }
  
  @Override
  public int getTableId(String name) {
  	// Linear scan by exact, case-sensitive name; an unknown name throws IllegalArgumentException.
  	for(int i=0; i < tables.length; i++) {
  		if ( name.equals(tables[i]) ) {
  			return i;
  		}
  	}
  	throw new IllegalArgumentException("Table '"+name+"' does not exist");
  }
  
  @Override
  public JoinConfig getJoinConfig() {
  	return searcher.getJoinConfig();
  }
  
	@Override
	public List<String> getFeedback() {
		return feedback;
	}
	
	@Override
	public List<String> getWarnings() {
		return warnings;
	}
	
	/**
	 * Adds a message to the feedback, only when debugging or metadata is requested.
	 * @param message
	 */
	@Override
	public void feedback( String message ) {
		// Messages are dropped silently unless infoLevel is on.
		if (infoLevel) {
			if ( feedback == null ) {
				feedback = new ArrayList<>();
			}
			feedback.add(message);
		}
	}
	
	@Override
	public void warn(String message, Object...args) {
		// Warnings are recorded whatever the info level.
		if ( warnings == null ) {
			warnings = new ArrayList<>();
		}
		// Formats only when arguments are given, so a message containing % with no arguments is
		// stored verbatim.
		if (args.length > 0) {
			warnings.add(String.format(message, args));
		} else {
			warnings.add(message);
		}
	}
	

	@Override
	public <C extends Closeable> C register(C object) {
		// Prepends the object to the close chain and returns it, so a caller can register inline,
		// as initialize does with the remote group receiver.
		references = Closeables.valueOf(object, references);
		return object;
	}
	
	@Override
	public QueryExplain getExplain() {
		QueryExplain result = super.getExplain();
		// The group-by context takes precedence; the sort context is explained only when there is
		// no group-by.
		if ( groupFields != null) {
			result.add("where", groupFields.explain());
		} else if ( sortFields != null ) {
			result.add("where", sortFields.explain());
		}
		return result;
	}
	

	@Override
	public DocumentBuilder getDocumentBuilder( CacheMode mode ) throws IOException {
		return new DocumentBuilder(RemoteMode.LOCAL_ONLY, this, mode);
	}

	@Override
	public WeightContext getWeightContext() {
		return weightContext;
	}

	@Override
	public WeightContext setWeightContext(WeightContext context ) {
		// Returns the previous context so a caller can restore it after a nested step.
		WeightContext previous = weightContext;
		weightContext = context;
		return previous;
	}
	
	@Override
	public AccessControlContext getAccessControl() {
		return acl;
	}

	@Override
	public AccessControlContext setAccessControl(AccessControlContext context) {
		AccessControlContext previous = acl;
		acl = context;
		return previous;
	}

	@Override
	public final int getLocalPort() {
		// 0 stands for "no port" when there is no session.
		return session != null ? session.getLocalPort() : 0;
	}

	@Override
	public Session getSession() {
		return session;
	}
	
	@Override
	public QueryResources getResources() {
		return resources;
	}
	
	@Override
	public TempDirectory getTempDirectory() {
		return searcher.searcherCore.getTempDirectory();
	}
	
	@Override
	public int getSearcherId() {
		return searcher.getSearcherId();
	}
	
	@Override
	public final SegmentDoc toLuceneId(String id) {
		return reader.toLuceneId(id);
	}
	
	@Override
	public final ScoringModel getSimilarity(boolean needsScore) {
		return similarity;
	}
	
	public FieldContext getSortFields() {
		return sortFields;
	}
	
	public FieldContext getGroupBy() {
		return groupFields;
	}
	
	public GroupByIndex getGroupBy(RowEnum nodes) throws IOException {
		return new GroupByIndex(this, nodes, groupFields);
	}
	
	@Override
	public final RealTimeFieldSearcher getRealTimeFieldSearcher() {
		return view != null ? view.getRealTimeFieldSearcher() : null;
	}

	public QueryRegistry getQueryRegistry() {
		return queryRegistry;
	}
	
	/**
	 * Converts the query using the query registry
	 * @param query
	 * @exception IOException converting the query
	 */
	@Override
	public final BradatoQuery convert(Query query) throws IOException {
		// The query request's locale is used when there is one; otherwise conversion gets a null
		// locale.
		if ( queryRequest != null ) {
			return queryRegistry.convert(query, queryRequest.getLocale());
		} else {
			return queryRegistry.convert(query, null);
		}
	}
	
	@Override
	public MemoryTracker getMemoryTracker(boolean cacheable) {
		// Cacheable trackers charge memory to the searcher core's field resources, which outlive
		// this query; others charge this query's resources.
		if ( cacheable ) {
			return new MemoryTracker(searcher.searcherCore.getFieldResources());
		} else {
			return new MemoryTracker(resources);
		}
	}
	
	@Override
	public Cardinality getClauseCache(ClauseKey key) throws BradatoIOException {
  	ClauseCache cache = searcher.getClauseCache(view, key);
  	// A cached entry is materialized against this query's resources; a miss returns null.
  	return cache != null ? cache.get(resources) : null;
	}

	@Override
	public void addClauseCache(ClauseKey key, ClauseCache cache, boolean cacheable) {
		// The cache is always tracked by this query's resources, but it is stored at searcher
		// level for later queries only when cacheable.
		resources.track(cache);
		if ( cacheable ) {
			searcher.setClauseCache(view, key, cache);
		}
	}
	
	@Override
	public FilterDocs getFilterCache(BradatoQuery filter) throws BradatoIOException {
  	FilterCache cache = searcher.getFilterCache(view, filter);
		if ( cache != null ) {
			return cache.get(resources);
		}
		return null;
	}

	@Override
	public final FilterDocs getFilterDocs(BradatoQuery filter) throws BradatoIOException {
		try {
  		// A cached filter is returned without building a weight.
  		FilterDocs cacheDocs = getFilterCache(filter);
  		if ( cacheDocs != null ) {
  			return cacheDocs;
  		}
  		// The filter weight is built with no query flags.
  		return getFilterDocs(filter, createNormalizedWeight(filter, 0));
		} catch(BradatoIOException e) {
			throw e;
		} catch(IOException e) {
			throw new BradatoIOException(SearchEngineError.FILTER_ERROR, e, "Failed to get filter: %s", filter);
		}
	}
	
	@Override
	public void saveFilterDocs(MemoryTracker malloc, BradatoQuery key, FilterDocs docs, long totalNanos) {
		// The cache entry records the build cost in milliseconds, converted from the measured
		// nanoseconds.
		FilterCache cache = new FilterCache(malloc, searcher.cacheConfig, docs, LuceneUtils.nanosToMillis(totalNanos));
		resources.track(cache);
		searcher.setFilterCache(view, key, cache);
	}
	
	@Override
	public FilterDocs getFilterDocs(BradatoQuery filter, BradatoWeight weight) throws BradatoIOException {
		// Times the filter evaluation; every computed result is then stored in the searcher's
		// filter cache under the filter query.
		long startNanos = System.nanoTime();
    // Memory is charged to the searcher core's field resources because the result goes into the
    // shared cache.
    MemoryTracker malloc = new MemoryTracker(searcher.searcherCore.getFieldResources());
		FilterDocs docs = getFilterDocs(malloc, filter, weight);
		long totalNanos = System.nanoTime() - startNanos;
		saveFilterDocs(malloc, filter, docs, totalNanos);
		return docs;
	}

	/**
	 * Gets the search collector given the request information
	 * @param request The search request being processed
	 * @param weight The query weight for the search request
	 * @param rows The pre-calculated number of rows to return
	 * @return A new collector for the request
	 * @throws IOException 
	 */
	protected BradatoCollector getSearchCollector(SearchDocsRequest request, BradatoWeight weight, final long rows) throws IOException {
    // The weight's SQL row tree decides between row and document collection. A group-by with no
    // rows still gets an empty enumeration, so a group collector runs.
    RowEnum tree = weight.rows(this, RowEnum.View.SQL);
    if ( tree == null && request.isGroupBy() ) {
    	tree = new NullRowEnum();
    }
		SearchDocsRequest.SearchAxis axis = request.getCollapse();
		// Collapsing takes precedence over everything else, and its window check uses the axis row
		// count, not the requested rows.
		if ( axis != null ) {
			searcher.checkSearchWindow(axis.getRows());
			return new CollapseCollector(this, request, tree);
		} 
		if ( tree != null ) {
			searcher.checkSearchWindow(rows);
			// Row collectors take an int limit, so the long row count is clamped to
			// Integer.MAX_VALUE.
			int searchRows = (int)Math.min(Integer.MAX_VALUE, rows);
			return getRowCollector(request, tree, searchRows);
		}
		// Document collection never needs more slots than the index holds; for example, 1000 rows
		// on a 200-document index gives 200.
		int searchRows = (int)Math.min(searcher.getIndexSize(), rows);
		searcher.checkSearchWindow(searchRows);
		// With no rows to return, only the maximum score is gathered.
		if ( searchRows == 0 ) {
    	return new MaxScoreCollector();
		}
		else if ( request.isRelevancySort() ) {
			return new ScoreDocCollector(resources, searchRows);
		}
		return new SortDocCollector(this, 
				request.getSort(), new SortInfo(this, request, searchRows));
	}
	
	public final BradatoCollector getRowCollector(SearchDocsRequest request, RowEnum rows, int limit) throws IOException {
		// Sorting applies only when rows are wanted. With a zero limit, a sorted request falls
		// through to the unsorted choices below.
		if ( request.isSorted() && limit > 0 ) {
			if ( request.isGroupBy() ) {
				return new SortGroupCollector(this, rows, request, limit);
			} else {
				return new SortRowCollector(this, rows, request.getSort(), new SortInfo(this, request, limit));
			}
		} 
		if ( request.isGroupBy() ) {
			return new DefaultGroupCollector(this, request, rows, limit);
		} else if ( request.getRowFilter() != null ) {
			return new SortRowCollector(this, rows, request.getSort(), new SortInfo(this, request, limit));
		}
		return new DefaultRowCollector(this, rows, limit);
	}
	
	protected BradatoCollector getFacetCollector(SearchDocsRequest request, BradatoWeight weight, BradatoCollector search) throws IOException {
		// Wraps the search collector only when faceting was set up in initialize; otherwise the
		// search collector is the whole chain.
		if ( facetDocs != null || facetFields != null ) {
			return new FacetCollector(search, facetDocs, facetFields, weight.rows(this, RowEnum.View.FACET));
		}
		return search;
	}
	
	protected boolean isRowQuery() {
		return request.isRowQuery();
	}
	
	public Explanation explain( int segmentId, int docId ) throws IOException {
		return explain( getWeight(), segmentId, docId );
	}
	
	public RemoteGroupReceiver getGroupReceiver() {
		return remoteGroups;
	}
	
	protected DocumentBuilder initializeGroupBySelect() throws IOException {
		// Uses a fresh empty QueryRequest, so select options from the caller's query request do
		// not reach the group-by select.
		return FieldExpressions.getSelectBuilder(this, CacheMode.SQL_GROUP, new QueryRequest(), request.getGroupByFields());
	}
	
	public DocumentBuilder getGroupBySelect() {
		return selectGroupFields;
	}
  
  /**
   * Set in initialize only for group-by requests; null otherwise.
   */
  private DocumentBuilder selectGroupFields = null;
  
	/**
	 * Sets up the state search() reads. Without it no facet collector is chained and the group and
	 * sort contexts stay null, so it should run before search.
	 */
	public void initialize() throws IOException {
		if ( request.isFaceted() ) {
  		facetDocs = new FacetHits(getResources(), facetMode, getSegmentOffsets());
  		// With several partitions, facet hits from other ports arrive through the session.
  		if ( Session.getPortCount(session) > 1) {
  			session.registerFacetReceiver(facetDocs);
  		}
  	}
    
		if ( request.getFacets().length > 0 ) {
			facetFields = new FacetContext(this, queryRequest, isMultiPartition());
			for(FacetRequest f : request.getFacets()) {
				facetFields.add(f);
			}
		}
    
    if ( request.isGroupBy() ) {
    	if ( queryRequest != null ) {
	    	List<FacetRequest> facets = queryRequest.getFacets();
				// Group-by and facets are mutually exclusive; a query request with any facets is
				// rejected before any group state is built.
				if (facets != null && facets.size() > 0) {
					throw new BradatoIOException(SearchEngineError.UNSUPPORTED_QUERY,
							"Facets are not supported when using Group By");
				}
    	}
    	groupFields = new FieldContext(RemoteMode.GROUPBY, this, CacheMode.GROUP_ROW, request.getGroupBy(), request.getRowFilter());    	
    	if ( Session.getPortCount(session) > 1 ) {
    		// The receiver is registered for closing and also handed to the session, which feeds
    		// it remote group data.
    		remoteGroups = register(new RemoteGroupReceiver(getTempDirectory(), session.getPortCount()));
    		session.register(remoteGroups);
    	}
    	selectGroupFields = initializeGroupBySelect();
    } else if ( isRowQuery() ) {
    	sortFields = new FieldContext(this, CacheMode.SORT_ROW, request.getSort(), request.getRowFilter());
    }
	}

	public BradatoWeight getWeight() throws IOException {
		//lazily initializes the weight without requesting any rows
		return queryWeight == null ? initializeWeight(0) : queryWeight;
	}

	@Override
	protected SessionFieldStatistics getSessionStatistics() {
		return rewrite != null ? rewrite.getStatistics() : null;
	}
	
	@Override
	public CollectionStatistics collectionStatistics(String field) throws IOException {
		// Statistics from the rewrite cache, when present, replace the index's own values, falling
		// back to the index per field.
		if ( rewrite != null ) {
			CollectionStatistics stats = rewrite.getStatistics().getCollectionStatistics(field);
			if ( stats != null ) {
				return stats;
			}
		}
		return super.collectionStatistics(field);
	}
	
	@Override
	public TermStatistics termStatistics(Term term, TermContext context) throws IOException {
		if ( rewrite != null ) {
			TermStatistics stats = rewrite.getStatistics().getTermStatistics(term.field(), term.bytes());
			if ( stats != null ) {
				return stats;
			}
		}
		return super.termStatistics(term, context);
	}
	
	/**
	 * Initializes the weight during search operation, called from search(...). Inheriting classes
	 * may override this function.
	 * @param rows 
	 * @return The initialized query weight
	 * @throws IOException
	 */
	protected BradatoWeight initializeWeight(long rows) throws IOException {
		int queryFlags = 0;
		// Each flag is set or cleared from the request. CHILDREN is set only when rows are
		// requested, so getWeight (rows 0) never asks for children.
		queryFlags = QueryFlags.SCORE.apply(queryFlags, request.isScoring());
    queryFlags = QueryFlags.FACET.apply(queryFlags, request.isFaceted() || request.getFacets().length != 0);
    queryFlags = QueryFlags.CHILDREN.apply(queryFlags, rows > 0);
    queryFlags = QueryFlags.FLATTEN.apply(queryFlags, request.isSQL());
		queryWeight = createNormalizedWeight(request.getQuery(), rewrite, queryFlags);
		return queryWeight;
	}

	public final SearchDocs search(long maxOffset) throws IOException {
		try {
			// A cached response is reused only when it is still valid for the requested offset;
			// otherwise the search runs in full.
			SearchCacheKey cacheKey = SearchCacheKey.valueOf(this, request);
			SearchDocs cacheHit = searcher.getSearchDocs(cacheKey);
			if ( cacheHit != null && cacheHit.isValid(this, maxOffset) ) {
				return cacheHit;
			}
			// The row window comes from the searcher core for this key and offset, not directly
			// from maxOffset.
			long rows = searcher.searcherCore.getSearchWindow(cacheKey, maxOffset);
			BradatoWeight weight = initializeWeight(rows);
			int flags = weight.flags();
			
			// A remote session is started before collectors are built and attached to it.
			if( session != null && session.isRemote() ) {
				session.start();
			}
			
			BradatoCollector search = getSearchCollector(request, weight, rows);
			BradatoCollector chain = 
					getFacetCollector(request, weight, search);

			if ( session != null ) {
				chain.setSession(session);
			}
			
			search(weight, chain);
			// The first sync runs after hits are gathered but before the response is built,
			// letting partitions exchange collected data.
			BradatoCollector.SyncMode postSearch = chain.postSearch();
			postSearch.sync(session);
			
			SearchDocs response = new SearchDocs();
			chain.collect(this, weight, response);
			// The response is closed before postCollect syncs, so its contents are final when
			// other partitions are synced.
			response.close();
			
			BradatoCollector.SyncMode postCollect = chain.postCollect();
			postCollect.sync(session);
			
			// Collapse annotations are added only when results span several partitions and the
			// weight set COLLAPSE.
			if ( isMultiPartition() && QueryFlags.COLLAPSE.isSet(flags) ) {
				weight.collapse(this).annotate(response);
			}
			// The response is cached unless the weight set NO_CACHE.
			if ( QueryFlags.NO_CACHE.isUnset(flags) ) {
				searcher.setSearchDocs(cacheKey, response);
			}
			response.setExplain(weight.explain());
			return response;
		} catch(BradatoIOException e) {
			throw e;
		} catch(ChannelClosedException e) {
			throw e;
		} catch(IOException e) {
			throw new BradatoIOException(SearchEngineError.SEARCH_ERROR, e, "Search failed: %s", e.getMessage());
	  }
	}
	
	public FacetBuilder getFacetBuilder(FacetRequest request, boolean segmented) {
		return new FacetBuilder(this, resources, request, segmented);
	}

	@Override
  protected final void doClose() {
		try {
			// Nested finally blocks ensure the searcher and view are dropped even if closing the
			// registered objects throws, and that the superclass close always runs.
			try {
				Closeables.close(references);
			} finally {
				searcher = null;
				view = null;
			}
		} finally {
			super.doClose();
		}
	}

}
