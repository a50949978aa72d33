package com.bradato.lucene.document;

import com.bradato.lucene.document.aggregate.AggregateFunctions;
import com.bradato.lucene.document.cache.CacheDocument;
import com.bradato.lucene.document.cache.CacheField;
import com.bradato.lucene.document.cache.FieldAcceptor;
import com.bradato.lucene.document.cache.FieldReader;
import com.bradato.lucene.document.cache.TermVectorReader;
import com.bradato.lucene.document.cast.FloatCast;
import com.bradato.lucene.document.constant.ConstantArgument;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.document.fields.CachedFieldProducer;
import com.bradato.lucene.document.fields.StoredFieldFactory;
import com.bradato.lucene.document.highlight.vector.VectorScorerFactory;
import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.schema.IndexSchema;
import com.bradato.lucene.search.QueryLimits;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.SearchDocsRequest;
import com.bradato.lucene.search.row.RowConsumer;
import com.bradato.lucene.search.row.RowConsumerChain;
import com.bradato.lucene.search.row.RowContext;
import com.bradato.lucene.search.rtf.RealTimeFieldProducer;
import com.bradato.lucene.search.rtf.RealTimeFieldSearcher;
import com.bradato.lucene.search.sort.SortMode;
import com.bradato.lucene.session.RemoteFieldContext;
import com.bradato.lucene.session.RemoteRowConsumer;
import com.bradato.lucene.session.Session;
import com.bradato.lucene.session.SessionFieldStatistics;
import com.bradato.lucene.store.TempDirectory;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.Flushable;
import com.bradato.lucene.util.Flushables;
import com.bradato.lucene.util.SegmentOffsets;
import com.bradato.lucene.util.ordinal.DocTerms;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.HighlightMode;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.Sort;
import com.bradato.sdk.search.fields.AggregateExpression;
import com.bradato.sdk.search.fields.ClauseContext;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.ScopeField;
import com.bradato.sdk.search.fields.StoredField;
import com.bradato.sdk.search.fields.Teaser;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.relevancy.RelevancyFeature;
import com.bradato.sdk.search.relevancy.RelevancyFeatureVector;
import com.bradato.util.BradatoLogger;
import com.bradato.util.FieldExpressionHandler;
import com.bradato.util.ObjectUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TermStatistics;
import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.BytesRef;

/**
 * Utility class to extract row fields from Lucene segment readers. This
 * class should be used to re-construct a document or sort key from one
 * or more row fields.
 */
public final class DocumentBuilder extends DocumentContext implements FieldSource.Output {
	
	private static final BradatoLogger log = BradatoLogger.getLogger(DocumentBuilder.class);
	
	/**
	 * Singleton that does nothing
	 */
	private static final NullRowConsumer NULL_FIELD_ACCESS = new NullRowConsumer();
	
	/**
	 * Pre-compute whether certain transforms required cached field support
	 */
	private final Inspector inspector = new Inspector();
	
	/**
	 * Reference to the query searcher
	 */
	protected final QuerySearcher searcher;
	
	/**
	 * The shard segment offsets
	 */
	private final SegmentOffsets offsets;
	
	/**
	 * The desired cache mode
	 */
	protected final CacheMode cacheMode;	
	
	/**
	 * The index schema
	 */
	protected final IndexSchema schema;
	
	/**
	 * Indicates if document highlighting is enabled
	 */
	protected final boolean highlight;
	
	/**
	 * Document highlighting mode
	 */
	protected final HighlightMode highlightMode;
	
	/**
	 * Document highlighting scope, defaults to <code>highlight</code>
	 */
	protected final String highlightScope;
	
	/**
	 * The top-level query
	 */
	private final Query query;
	
	/**
	 * Highlight terms
	 */
	private VectorScorerFactory highlightTerms = null;
	
	/**
	 * Search highlight time in nanos
	 */
	private long highlightTimeNanos = 0L;
	
	/**
	 * Head of field list
	 */
	private FieldBuilder fieldsHead = null;
	
	/**
	 * Tail of field list
	 */
	private FieldBuilder fieldsTail = null;
	
	/**
	 * Number of accepted relevancy features
	 */
	private int featureCount = 0;
	
	/**
	 * Field collector that transmits the group key for
	 * aggregate queries
	 */
	private FieldCollector groupKeyCollector = null;
	
	/**
	 * Field collector that transmits the score for 
	 * row queries
	 */
	private FieldCollector scoreCollector = null;
	
	/**
	 * Maps logical table names to a physical index name
	 */
	private Map<String, String> tableAlias = null;
	
	/**
	 * Mapping of {@link ClauseBuilder} to tables; index 0 is the logical document.
	 */
	private final ClauseBuilder[] clauses;
	
	/**
	 * Handles all table clauses
	 */
	private final ClauseProducer allClauses;		
	
	/**
	 * Active clause producer
	 */
	private ClauseProducer clause;
	
	/**
	 * Mapping of {@link FieldDef#getName() field names} to a wrapped {@link FieldProducer} for the
	 * field's content
	 */
	private Map<String, FieldProducer> cachedFields = null;
	
	/**
	 * <p>Mapping of {@link FieldDef#getName() field names} to the internal field names in the clause
	 * for the cached field producer.</p>
	 */
	private Map<String, String> cachedFieldNames = null;
	
	/**
	 * Current count internal fields
	 */
	private int internalFieldCount = 0;
	
	/**
	 * Current stack depth in complex field expressions
	 */
	private int depth = 0;
	
	/**
	 * Set to <code>true</code> if exact coercion caching is required
	 */
	private boolean cacheCoercion = true;
	
	/** 
	 * Set to <code>true</code> if single-valued fields can be cached 
	 */
	private boolean cacheSingleValue = true;

	/** 
	 * Set to <code>true</code> if multi-valued fields can be cached
	 */
	private boolean cacheMultiValue = true;

	/**
	 * Flushable for the co-ordinate row
	 */
	private Flushable ssink = null;	

	/**
	 * Flushable for the aggregate fields, if any present
	 */
	private Flushable asink = null;

	/**
	 * Handle to resolve remote fields, only if a network session has been established.
	 */	
	private final RemoteFieldContext remoteFields;
	
	/**
	 * Indicates the network listen port
	 */
	protected final int localPort;
	
	/**
	 * Relevancy features, if defined
	 */
	private final List<RelevancyFeature> features;
	
	/**
	 * Supports query compilation
	 */
	private final SearchDocsRequest.FieldCompiler fieldCompiler;
	
	/**
	 * Create a new document builder
	 * @param searcher The current query searcher
	 * @param mode The caching mode
	 * @throws BradatoIOException
	 */
	public DocumentBuilder(RemoteMode remoteMode, QuerySearcher searcher,
		CacheMode mode) throws BradatoIOException {
		this(remoteMode, searcher, mode, null);
	}	

	/**
	 * Create a new document builder
	 * @param searcher 
	 * @param mode 
	 * @param request 
	 */
	public DocumentBuilder(RemoteMode remoteMode, QuerySearcher searcher, CacheMode mode, QueryRequest request) {
		
		this.searcher = searcher;
		schema = searcher.getIndexSchema();
		cacheMode = mode;			
		offsets = searcher.getSegmentOffsets();
		fieldCompiler = new SearchDocsRequest.FieldCompiler(searcher.getResources(), searcher.getLocale());
		
		if (request != null) {
			query = request.getQuery();
			highlight = request.isHighlight();
			features = request.getRelevancyFeatures();
			// Highlight mode and scope fall back to the query defaults when the request leaves
			// them unset, so both fields are non-null after construction.
			highlightMode = (HighlightMode) ObjectUtils.getDefault(request.getHighlightMode(), QueryRequest.DEFAULT_HIGHLIGHT_MODE);
			highlightScope = (String) ObjectUtils.getDefault(request.getHighlightScope(), "highlight");
			
		} else {
			query = null;
			highlight = false;
			features = null;
			highlightMode = QueryRequest.DEFAULT_HIGHLIGHT_MODE;
			highlightScope = "highlight";
		}
		
		Session session = searcher.getSession();
		if (session != null) {
			// Remote fields are resolved only when a network session exists; without one
			// remoteFields is null and the listen port is reported as 0.
			remoteFields = remoteMode.register(session, this);
			localPort = session.getLocalPort();
		} else {
			remoteFields = null;
			localPort = 0;
		}
		
		// One clause builder per table; index 0 is the logical root document, so the table count
		// must be at least one or the next line fails.
		clauses = new ClauseBuilder[searcher.getTableCount()];		
		clauses[0] = new ClauseBuilder(searcher.getTableName(0));		
		ClauseProducer root = clauses[0], other = null;
		for (int i=1; i<clauses.length; i++) {
			String name = searcher.getTableName(i);
			clauses[i] = new ClauseBuilder(name);
			// Tables after the root are chained in table order; the chain stays null when the
			// index has a single table.
			other = ClauseProducerChain.valueOf(other, clauses[i]);
		}
		
		// allClauses covers the root plus every joined table and is the target for a null or "*"
		// clause context.
		allClauses = ClauseProducerChain.valueOf(root, other);
		
		// In tree mode fields register against every table by default; otherwise the root is
		// preferred and the other tables are reached through DefaultClause.
		if (mode.isTree()) {
			clause = allClauses;			
		} else {
			clause = DefaultClause.valueOf(root, other);
		}
	}

	@Override
	public long numDocs() {
		SessionFieldStatistics stats = searcher.getFieldStatistics();
		// Session-wide statistics, when present, take precedence so that every shard reports the
		// same document count rather than its local maxDoc.
		return stats != null ? stats.getMaxDoc() : searcher.getIndexReader().maxDoc();
	}

	@Override
	public long totalTermFreq(String fieldName) throws IOException {
		
		FieldDef field = getFieldInfoOrNull(fieldName);
		if (field != null) {
			String f = field.getSearchField();
			if (f != null) {
				
				SessionFieldStatistics stats = searcher.getFieldStatistics();
				// Session statistics are checked first; the local index reader is the fallback
				// when no session statistics or no entry for this field exist.
				if (stats != null) {
					CollectionStatistics fieldStats = stats.getCollectionStatistics(f);
					if (fieldStats != null) {
						return fieldStats.sumTotalTermFreq();
					}
				}
				
				return searcher.getIndexReader().getSumTotalTermFreq(f);
			}
		}
		
		// -1 signals that the field is unknown or has no search field, which is distinct from a
		// real total of zero.
		return -1;
	}

	@Override
	public long totalTermFreq(String fieldName, BytesRef text) throws IOException {
		
		FieldDef field = getFieldInfoOrNull(fieldName);
		if (field != null) {
			String f = field.getSearchField();
			if (f != null) {
				
				SessionFieldStatistics stats = searcher.getFieldStatistics();
				if (stats != null) {
					TermStatistics termStats = stats.getTermStatistics(f, text);
					if (termStats != null) {
						return termStats.totalTermFreq();
					}
				}
						
				return searcher.getIndexReader().totalTermFreq(new Term(f, text));
			}
		}
		
		// -1 signals an unknown field or one without a search field, as in the single-argument
		// form.
		return -1;
	}

	@Override
	public long getNow() {
		return searcher.getResources().getTimeStamp();
	}

	@Override
	public long getSeed() {
		return searcher.getSeed();
	}

	@Override
	public Object getRequestParameter(String name) {
		return searcher.getParameter(name);
	}

	@Override
	public Resources getResources() {
		return searcher.getResources();
	}

	@Override
	public TempDirectory getTempDirectory() {
		return searcher.getTempDirectory();
	}
	
	@Override
	public long getDistinctBufferSize() {
		return QueryLimits.getDistinctBufferSize(searcher);
	}

	public Query getQuery() {
		return query;
	}	
	
	/**
	 * The default search highlight scope for highlight requests.
	 * @param value Returns <code>value</code> if non-<code>null</code>; otherwise, returns
	 * the global default scope.
	 */
	public String getHighlightScope(String value) { return (value != null) ? value : highlightScope; }
	
	/**
	 * The default search highlight mode for highlight requests.
	 * @param value Returns <code>value</code> if non-<code>null</code>; otherwise, returns
	 * the global default mode.
	 */
	public HighlightMode getHighlightMode(HighlightMode value) { return (value != null) ? value : highlightMode; }

	/**
	 * The handle to resolve remote fields, or <code>null</code> if no session is established
	 */
	public RemoteFieldContext remoteFields() { return remoteFields; }

	/**
	 * The network listen port, or <code>0</code> if no session is established.
	 */
	public int getLocalPort() { return localPort; }
	
	/**
	 * Add a clause name mapping.
	 * @param source The clause name to map
	 * @param dest The table name it resolves to
	 */
	public void addTableAlias(String source, String dest) {
		if (tableAlias == null) {
			tableAlias = new HashMap<String, String>();
		}
		tableAlias.put(source, dest);
	}
	
	/**
	 * The current recursion depth in complex field expressions
	 * @return The current stack depth of complex field expressions
	 */
	public int depth() { return depth; }
	
	/**
	 * The number of joined tables or nested clauses in this index
	 * @return The number of joined tables.
	 */
	public int getTableCount() { return searcher.getTableCount(); }
	
	/**
	 * Indicate the desired cache mode.
	 * @return The cache mode
	 */
	public CacheMode getCacheMode() { return cacheMode; }	
	
	/**
	 * Determine if exact coercion caching is required. By default,
	 * fields which expose coerced values, such as string, integer, etc
	 * always cache liberally unless this value has been set to <code>false</code>
	 * via {@link #disableCachedFields()}
	 * @return <code>true</code> if coercion caching is enabled
	 */
	public boolean cacheCoercion() { return cacheCoercion; }
	
	/**
	 * Disable any caching including exact coercion caching for single-valued
	 * fields.
	 */
	public void disableCachedFields() { cacheCoercion = false; }
	
	/**
	 * Determine if single-value fields can be cached for Lucene scripts. The 
	 * default value is <code>true</code>. However, it if someone attempts
	 * to request an unmapped field for a Lucene 
	 * {@link org.apache.lucene.expressions.Expression script}, this value
	 * should be set to false. 
	 * @return <code>true</code> if this field can be cached
	 */
	public boolean cacheSingleValue() { return cacheSingleValue; }
	
	public void setCacheSingleValue(boolean value) {
		cacheSingleValue = value;
	}
	
	/**
	 * Determine if multiple-value fields can be cached. Fields accessed outside
	 * the scope of an aggregation cannot be multiple-value.
	 * @return <code>true</code> if this field can be multiple-value.
	 */
	public boolean cacheMultiValue() { return cacheMultiValue; }
	
	/**
	 * Determine if multi-valued fields can be cached. Fields accessed outside
	 * the scope of aggregate expressions, such as Lucene or virtual fields,
	 * cannot cache multiple values.
	 */
	public void setCacheMultiValue(boolean value) {
		cacheMultiValue = value;
	}
	
	@Override
	public TimeZone getTimeZone() {
		return searcher.getTimeZone();
	}
	
	@Override
	public Locale getLocale() {
		return searcher.getLocale();
	}

	/**
	 * Determine if document highlighting is enabled.
	 * @return <code>true</code> if document highlighting is enabled.
	 */
	public boolean isHighlight() { return highlight; }
	
	/**
	 * The containing query searcher
	 * @return The query searcher
	 */
	public QuerySearcher getSearcher() { return searcher; }
	
	/**
	 * The current index reader
	 * @return The index
	 */
	public CoreReader getIndexReader() { return searcher.getIndexReader(); }
	
	/**
	 * Get the document highlight time in nanos.
	 * @return The accumulated highlight time in nanoseconds
	 */
	public long getHighlightNanos() { return highlightTimeNanos; }
	
	/**
	 * Increments the document highlight time.
	 * @param nanos The increment in nanoseconds.
	 */
	public void incHighlightTimeNanos(long nanos) { highlightTimeNanos += Math.max(0L, nanos); }	
	
	/**
	 * Reset the document highlighting time.
	 */
	public void resetHighlightTime() { highlightTimeNanos = 0L; }
	
	/**
	 * Get the tables or clauses in the containing index.
	 * @return The physical tables or joined clauses.
	 */
	public String[] getTables() {
		String[] tables = new String[searcher.getTableCount()];
		for(int i=0; i<tables.length; i++) {
			tables[i] = searcher.getTableName(i);
		}
		return tables;
	}
	
	/**
	 * Determine if this auto-join query requires stored fields to be resolved.
	 * @return <code>true</code> if stored fields must be resolved.
	 */
	public boolean requiresStoredFields() {
		for(ClauseBuilder clause : clauses) {
			if (clause.requireStoredFields() || clause.requireRealTimeFields()) {
				return true; 
			}
		}
		return false;
	}
	
	/**
	 * Get the current {@link QuerySearcher#getGroupBy()}, if defined
	 * @return The global group by field
	 * @throws IOException
	 */
	public FieldContext getGroupBy() throws IOException {
		return searcher.getGroupBy();
	}
	
	@Override
	public IndexSchema getIndexSchema() {
		return schema;
	}
	
	/**
	 * Get the native sort order for the given sort clause. By default, nulls sort
	 * last in ascending order and first in descending order.
	 * @param sort A non-empty sort clause
	 * @return An internal sort order 
	 */
	public SortMode getSortOrder(Sort sort) {
		
		Sort.NullSortOrder nulls = sort.getNullOrder();
		// An unset or DEFAULT null order is resolved here: ascending sorts put nulls last,
		// descending sorts put nulls first.
		if (nulls == null || nulls == Sort.NullSortOrder.DEFAULT) {				
			if (sort.isAscending()) {
				return SortMode.valueOf(true, Sort.NullSortOrder.LAST);				
			} else {
				return SortMode.valueOf(false, Sort.NullSortOrder.FIRST);
			}
		}
		
		return SortMode.valueOf(sort.isAscending(), nulls);
	}
	
	/**
	 * Map the named table to a field acceptor. It is only safe to register fields from this table.
	 * @param tableId The table to map.
	 * @return The field acceptor
	 */
	public FieldAcceptor getFieldAcceptor(int tableId) { return clauses[tableId]; }

	/**
	 * Get the default field receiver. All new query execution targets this
	 * table.
	 * @return The receiver for the default table. 
	 */	
	public FieldReceiver getFieldReceiver() { return getFieldReceiver(0); }
	
	/**
	 * Map the named table to a field receiver. Only fields from this table
	 * can be resolved.
	 * @param tableId The table to map.
	 * @return The field receiver
	 */
	public FieldReceiver getFieldReceiver(int tableId) { return clauses[tableId].getFieldReceiver(); }
	
	/**
	 * Get the number of fields attached to a given table
	 * @param tableId
	 * @return The number of fields in the clause
	 */
	public int fieldCount(int tableId) { return clauses[tableId].size(); }
	
	/**
	 * Get the default field producer. All new query execution targets this
	 * table.
	 * @return The producer for the default table. 
	 */
	public FieldProducer getFieldProducer() { return getFieldProducer(0); }
	
	/**
	 * Map the named table to a field producer.
	 * @param tableId The table to map.
	 * @return The field producer
	 */
	public FieldProducer getFieldProducer(int tableId) { return clauses[tableId].getFieldProducer(); }	
	
	/**
	 * Compile a set of highlight terms for the given query. If <code>query</code> is <code>null</code>,
	 * returns an empty term set.
	 * @param query The incoming query
	 * @return The highlight terms for the query
	 * @throws IOException 
	 */
	private VectorScorerFactory compileHighlightTerms(Query query) throws IOException {
		VectorScorerFactory terms = new VectorScorerFactory(searcher.getSearchConfig(), schema);
		if (query != null) {
			terms.rewrite(query);
		}
		return terms;
	}
	
	/**
	 * Returns all terms used in the highlight query.
	 * <p>If <code>highlightQuery</code> is <code>null</code>, the current accessor's search query
	 * and relevancy features are used and the result is kept for later calls. If
	 * <code>highlightQuery</code> is non-<code>null</code>, it is compiled on every call.</p>
	 * @param highlightQuery The query to highlight or <code>null</code>.
	 * @return The highlight query terms
	 */
	public VectorScorerFactory getHighlightTerms(Query highlightQuery) throws IOException {		
		
		// An explicit highlight query is compiled on every call and never cached; only the default
		// query result is kept.
		if (highlightQuery != null) {
			return compileHighlightTerms(highlightQuery);
		}
		
		// The default terms are built once, from the request query and then every relevancy
		// feature field, and reused for later calls.
		if (highlightTerms == null) {
			highlightTerms = compileHighlightTerms(query);

			if (features != null) {				
				for (RelevancyFeature feature : features) {
					highlightTerms.rewrite(feature.getField());					
				}				
			}
						
			return highlightTerms;
		}
		
		return highlightTerms;
	}
	
	/**
	 * Resolve the current field producer. This is used to read fields and register
	 * virtual fields.
	 * @param segment The local segment
	 */
	public DocConsumer resolve(LeafReaderContext segment) throws IOException {
		// Only table 0 is resolved; tableId is not read.
		int tableId = 0;
		FieldProducer producer = getFieldProducer(0);
		return (producer != null) ? producer.resolve(segment, getFieldReceiver(0), 0) : null;
	}	
	
	/**
	 * Get a doc consumer for the given table using its default field receiver.
	 */
	public DocConsumer getDocConsumer(int tableId) throws IOException {
		return getDocConsumer(tableId, getFieldReceiver(tableId));
	}	
	
	/**
	 * Get a doc consumer for the given table, or the null consumer if nothing can be read.
	 */
	public DocConsumer getDocConsumer(int tableId, FieldReceiver receiver) throws IOException {
		FieldProducer src = getFieldProducer(tableId);
		if (src != null && receiver != null) {
			ClauseRowConsumer t = new ClauseRowConsumer(searcher, 0, tableId, src, receiver);
			// A consumer that covers no segments is replaced by the shared no-op consumer, so
			// callers never receive null.
			if (t.segmentCount > 0) {
				return t;
			}
		}
		return NULL_FIELD_ACCESS;
	}	
	
	/**
	 * Add relevancy features for categorical or score fields.
	 * @param features 
	 * @throws IOException 
	 */
	public void addFeatures(RelevancyFeature...features) throws IOException {
		// A null or empty feature list adds nothing and leaves featureCount unchanged.
		if (features == null || features.length == 0) {
			return;
		}
		
		for (RelevancyFeature feature : features) {
			addFeature(feature);
		}
	}
	
	private void addFeature(RelevancyFeature feature) throws IOException {
		try {
			if (feature.isCategorical()) {
				addField(new CategoryBuilder(newArgument(feature.getField()), feature.getName()));
			} else {
				addField(new FeatureBuilder(FloatCast.toFloat(newArgument(feature.getField())), feature.getName()));
			}
			// Counted only after the field was added successfully; getFields sizes the feature
			// vector from this count.
			featureCount++;
		} catch (RuntimeException e) {
			// Runtime compile failures are rethrown as an unsupported field expression error that
			// names the feature.
			throw new BradatoIOException(SearchEngineError.UNSUPPORTED_FIELD_EXPRESSION, e, "%s: RelevancyFeature not supported", feature);			
		}		
	}	
	
	/**
	 * Add a new query field expression
	 * @param field The table field
	 * @throws IOException 
	 */
	public void addField(FieldExpression field) throws IOException {
		if (field != null) {
			addField(field, field.getAlias());
		} else {
			// A null expression is still added, under the alias "NULL", so it produces a constant
			// column instead of being dropped.
			addField(null, "NULL");
		}
	}
	
	/**
	 * Add a new query field expression
	 * @param field The field expression
	 * @param name The alias field name
	 * @throws IOException If any I/O related exception happens
	 */
	@Override
	public void addField(FieldExpression field, String name) throws IOException {
		addField(newFieldBuilder(field, name));
	}
	
	private void addField(FieldBuilder field) {
		// The field's sinks are chained before the field is linked, so flush covers every field
		// that getFields later reads.
		addSink(field.argument);
		// Fields form a singly linked list in insertion order; that order sets the column order in
		// the published document and the order in which state is saved and loaded.
		if (fieldsTail == null) {
			fieldsHead = field;
		} else {
			fieldsTail.nextField = field;
		}
		fieldsTail = field;
	}
	
	/**
	 * Add both a scalar and aggregate sink tracking caching state.
	 * @param arg The field argument to add input
	 */
	public void addSink(FieldArgument arg) {				
		// Each field adds a scalar sink and an aggregate sink; Flushables.valueOf chains them so a
		// single flush reaches every field.
		ssink = Flushables.valueOf(ssink, arg.scalarSink());
		asink = Flushables.valueOf(asink, arg.aggregateSink());
	}
	
	private final FieldOptimizer optimize = new FieldOptimizer();
	
	/**
	 * Compiles the field expression using the field optimizer.
	 * @param field 
	 * @return The compiled field expression
	 */
	protected FieldExpression optimize(FieldExpression field) { return fieldCompiler.compile(field, optimize); }

	/**
	 * Pre-process FieldExpressions before compilation.
	 *
	 * @param field
	 * @return The rewritten field expression
	 */
	public FieldExpression rewrite(FieldExpression field) throws IOException {
		try {
			// The expression is first compiled with the optimizer and then has its constants
			// rewritten; any RuntimeException becomes an unsupported-expression error.
			return constantRewrite.handleFieldExpression(fieldCompiler.compile(field, optimize));
		} catch (RuntimeException e) {
			throw new BradatoIOException(SearchEngineError.UNSUPPORTED_FIELD_EXPRESSION, e, "%s: FieldExpression not supported", field);			
		}
	}

	/**
	 * Re-write and compile a new field argument
	 * @param field The field expression
	 * @return The field argument
	 * @throws IOException If the expression cannot be compiled
	 */
	public FieldArgument newArgument(FieldExpression field) throws IOException {
		FieldExpression rewrite = rewrite(field);
		// A rewrite that yields null becomes a constant argument, so callers always get an
		// argument.
		return rewrite != null ? createArgument(rewrite) : new ConstantArgument();
	}
	
	/**
	 * Get or create a new constant field. 
	 */
	public ConstantValue newConstant(FieldExpression field) throws IOException {
		return toConstant(constantRewrite.handleFieldExpression(field));
	}
	
	/**
	 * Create a named field builder
	 * @param field The field expression
	 * @param name The field name
	 * @return The field builder
	 * @throws IOException If the field cannot be compiled 
	 */
	private FieldBuilder newFieldBuilder(FieldExpression field, String name) throws IOException {
		try {
			return new FieldBuilder(newArgument(field), name);
		} catch (RuntimeException e) {
			throw new BradatoIOException(SearchEngineError.UNSUPPORTED_FIELD_EXPRESSION, e, "%s: FieldExpression not supported", field);			
		}
	}
	
	/**
	 * Inspect the field for any aggregate or caching info. Cache info
	 * is transmitted to this builder.
	 * @param field
	 * @throws IOException
	 */
	public void inspect(FieldExpression field) throws IOException {
		inspector.handleFieldExpression(field);
	}

	/**
	 * Perform a {@link #inspect(FieldExpression) preflight inspection} for a group of fields.
	 * @param fields
	 * @throws IOException
	 */
	public void inspect(FieldExpression[] fields) throws IOException {
		if (fields != null) {
			for (FieldExpression field : fields) {
				inspector.handleFieldExpression(field);
			}
		}
	}
		
	/**
	 * Resolve the field factory to produce the field
	 * @param field The field expression
	 * @return The field argument
	 * @throws BradatoIOException If the argument cannot be resolved
	 */
	public FieldArgument createArgument(FieldExpression field) throws IOException {
		try {
			if (field == null) {
				return new ConstantArgument();
			} else {			
				// Clause context expressions do not add nesting depth; every other expression
				// raises depth while its children are created.
				if (field instanceof ClauseContext) {
					return FieldExpressions.getFactory(field).createArgument(this, field);
				} else {
					depth += 1;
					try {
						return FieldExpressions.getFactory(field).createArgument(this, field);
					} finally {
						depth -= 1;
					}					
				}
			}
		} catch(UnsupportedOperationException e) {
			// UnsupportedOperationException from a factory is reported as an unsupported field
			// expression together with the original message.
			throw new BradatoIOException(SearchEngineError.UNSUPPORTED_FIELD_EXPRESSION, e, "%s: %s", field, e.getMessage());
		}
	}
	
	/**
	 * Get the physical index name that corresponds to a logical clause name
	 * @param name The clause name
	 * @return The physical index name or <code>null</code>
	 */
	private String resolveClauseName(String name) {
		
		// An alias maps a logical clause name to a physical table; names without an alias pass
		// through unchanged.
		String alias = (tableAlias != null) ? tableAlias.get(name) : null;
		return (alias != null) ? alias : name;
	}
	
	/**
	 * Set the clause context.
	 * @param name The clause name
	 * @return The previous clause
	 */
	public ClauseProducer setClauseContext(String name) {
		
		ClauseProducer previous = clause;
		
		String clauseName = resolveClauseName(name);
		// Both a null name and "*" select all clauses; any other name must resolve to a known
		// table id.
		if (clauseName == null) {
			clause = allClauses;
		} else if ("*".equals(clauseName)) {
			clause = allClauses;			
		} else {
			clause = clauses[searcher.getTableId(clauseName)];
		}
		
		// Callers keep the returned producer and pass it to restoreClauseContext to undo this
		// change.
		return previous;
	}
	
	/**
	 * Restore this document builder to a previous clause context
	 * @param state The previous state
	 */
	public void restoreClauseContext(ClauseProducer state) {
		clause = state;
	}
	
	/**
	 * Add a new stored field to the current clause context.
	 * @param field The field description
	 */
	public void requireStoredField(FieldDef field) {
		clause.requestStoredField(field, this);
	}
	
	/**
	 * Notify the current clause context it needs term vectors for the given field
	 * @param field The field description
	 */
	public void requireOffsets(FieldDef field) {
		clause.requestOffsets(field, this);
	}
	
	/**
	 * Get a new internal field name. This name is used to uniquely identify registered
	 * fields for a given clause.
	 * @return The internal field name
	 */
	private String newInternalField() {
		// The counter only grows, so ".1", ".2" and so on are unique within this builder; the
		// leading period keeps them apart from schema field names.
		internalFieldCount += 1;
		return "." + internalFieldCount;
	}
	
	/**
	 * Register a field producer with the current clause context.
	 * @param reader The field producer
	 */
	public void register(FieldProducer reader) {
		clause.register(reader);
	}
	
	/**
	 * Register a new field with a constant value for use with integer and string constants.
	 * Null constants are not registered with the clause.
	 * @param value The constant value
	 * @return A new field argument for this value
	 */
	public FieldArgument registerConstant(ConstantValue value) {
		// A null constant gets an argument but is never registered with the clause, so no
		// collector is created for it.
		if (value.isNull()) {
			return new ConstantArgument(value);
		} else {
			ConstantArgument arg = new ConstantArgument(value);
			clause.registerConstant(arg);
			return arg;
		}
	}
	
	/**
	 * Register a new cached field
	 * @param field The source coercible field to cache
	 * @param sink The scalar field sink
	 * @throws IOException If any I/O related exception
	 */
	public void registerCachedField(FieldDef field, FieldCollector sink) throws IOException {

		/*
		 * Lookup the source coercible field
		 */
		FieldProducer cachedField = (cachedFields != null) ? cachedFields.get(field.getName()) : null;

		/*
		 * Get an existing wrapper field or create a new one
		 */
		if (cachedField == null) {
			
			// Both maps are created together, so cachedFieldNames is non-null whenever
			// cachedFields is.
			if (cachedFields == null) {
				cachedFields = new HashMap<String, FieldProducer>();
				cachedFieldNames = new HashMap<String, String>();
			}
			
			// Each source field is cached once per builder; later requests reuse the same producer
			// and internal name and only add another sink.
			String fieldId = newInternalField();
			// newCachedField returns null for an empty index, or for a real-time field when no
			// real-time searcher exists; the null producer is still stored and registered.
			cachedField = newCachedField(fieldId, field);
			cachedFields.put(field.getName(), cachedField);
			cachedFieldNames.put(field.getName(), fieldId);			
			clause.register(fieldId, sink, cachedField);
			
		} else {
			clause.register(cachedFieldNames.get(field.getName()), sink, cachedField);
		}
	}
	
	/**
	 * Get the index reader holding the given field; real-time fields use the
	 * real-time field searcher, if any.
	 */
	public IndexReader getIndexReader(FieldDef field) {
		if (field.isRealTime()) {
			RealTimeFieldSearcher rtf = searcher.getRealTimeFieldSearcher();
			// Real-time fields return null when no real-time searcher is available.
			return (rtf != null ? rtf.getIndexReader() : null);
		} else {
			return getIndexReader();
		}
	}
	
	/**
	 * Create a new cached field
	 * @param name The cached field name
	 * @param field The source field expression to cache
	 * @return The producer or <code>null</code>
	 * @throws IOException If an I/O exception happens.
	 */
	private FieldProducer newCachedField(String name, FieldDef field) throws IOException {
		
		CoreReader reader = getIndexReader();
		// An index with no segments gets no cache and this method returns null.
		if (reader.size() > 0) {
			FieldType type = field.getType();
			
			if (!field.isRealTime()) {
				DocTerms[] cache = reader.getDocTerms(searcher.getResources(), field);				
				return new CachedFieldProducer(reader, type, name, cache);			
			} else {
				RealTimeFieldSearcher rtf = searcher.getRealTimeFieldSearcher();
				if (rtf != null) {
				
					DocTerms[] cache = rtf.getIndexReader().getDocTerms(searcher.getResources(), field);
					FieldProducer fields = new CachedFieldProducer(rtf.getIndexReader(), type, name, cache);
					// Real-time values are cached from the real-time reader and then wrapped so
					// that main-index documents are mapped onto them.
					return new RealTimeFieldProducer(fields, reader, rtf.getIndexReader());				
				}
			}
		}
		
		return null;
	}
		
	/**
	 * Register a new internal field with the current clause. All internal field
	 * names begin with a period.
	 * 
	 * @param sink The field consumer
	 * @return The internal field name
	 */
	public String registerInternalField(FieldCollector sink) {

		String name = newInternalField();
		clause.register(name, sink);
		return name;
	}
	
	/**
	 * Register a new group key builder.
	 * @param builder 
	 */
	public void registerGroupKey(FieldCollector builder) {
		groupKeyCollector = FieldCollectorChain.valueOf(groupKeyCollector, builder);
	}
	
	/**
	 * Register a new score builder. Score fields cannot be resolved from 
	 * auto-joins.
	 * @param builder 
	 */
	public void registerScore(FieldCollector builder) {
		// The score is collected only when the current clause contains the root table, so
		// auto-joined clauses never receive it.
		if (clause.containsName(".root")) {
			scoreCollector = FieldCollectorChain.valueOf(scoreCollector, builder);
		}
	}
	
	/**
	 * Register a new field builder to receive computed values for this field.
	 * @param name The field name
	 * @param builder The field consumer
	 */
	public void registerVirtualField(String name, FieldCollector builder) {
		clause.register(name, builder);
	}
	
	/**
	 * Register the underlying stored field
	 * @param field The field to get
	 * @param builder The field consumer
	 */
	public void registerStoredField(FieldDef field, FieldCollector builder) {
		
		// The stored field must be requested from the clause before the collector is registered
		// under the stored field name.
		requireStoredField(field);
		clause.register(field.getStoredField(), builder);		
	}
	
	/**
	 * Get the underlying document at the given segment.
	 * @param segment The current segment
	 * @param tableId The table id
	 * @param docId The local doc
	 * @param field The field to initialize
	 * @return The associated cache document or <code>null</code>.
	 * @throws IOException 
	 */
	public CacheDocument getDocument(LeafReaderContext segment, int tableId, int docId, FieldDef field) throws IOException {
		ClauseBuilder clause = clauses[tableId];
		// Real-time fields read from the real-time field reader and all others from the stored
		// field reader; either reader may be absent, and then the result is null.
		FieldReader reader = field.isRealTime() ? clause.realTimeFields : clause.storedFields;
		return (reader != null) ? reader.get(segment, docId) : null;
	}
	
	/**
	 * Get the field values for a given stored field.
	 * @param segment 
	 * @param doc 
	 * @param field The field to initialize
	 * @return The stored values or <code>null</code> if there are none.
	 * @throws IOException 
	 */
	public StoredValues getStoredValues(LeafReaderContext segment, int tableId, int doc, FieldDef field) throws IOException {
		
		CacheField[] values = getStoredFields(segment, tableId, doc, field);
		// An empty value array gives null instead of an empty StoredValues.
		return values.length != 0 ? new StoredValues(getLocale(), field, values) : null;
	}
	
	/**
	 * Resolve the stored values for this field
	 * @param segment
	 * @param tableId
	 * @param doc
	 * @param field
	 * @return Any stored values or {@link CacheDocument#DEFAULT_FIELDS} if no document is available.
	 * @throws IOException
	 */
	public CacheField[] getStoredFields(LeafReaderContext segment, int tableId, int doc, FieldDef field) throws IOException {
		CacheDocument fields = getDocument(segment, tableId, doc, field);
		// When no document is available the shared default fields are returned instead of null.
		return fields != null ? fields.getFields(field.getStoredField()) : CacheDocument.DEFAULT_FIELDS;
	}
	
	/**
	 * Get the term vector for a given field
	 * @param segment 
	 * @param docId 
	 * @param tableId The table id
	 * @param field The field to initialize
	 * @return The associated term vector or <code>null</code>
	 * @throws IOException 
	 */
	public Terms getTermVector(LeafReaderContext segment, int docId, int tableId, FieldDef field) throws IOException {

		ClauseBuilder clause = clauses[tableId];
		TermVectorReader reader = field.isRealTime() ? clause.realTimeTermVectors : clause.termVectors;
		if (reader != null) {
			Fields termVector = reader.get(segment, docId);
			if (termVector != null) {
				return termVector.terms(field.getSearchField());
			}
		}    	
		
		return null;
	}	
	
	/**
	 * Get a new row consumer for the current builder session
	 * @param rows The row context
	 * @return The row consumer or the null consumer
	 * @throws IOException If an I/O exception happens
	 */
	public RowConsumer getRows(RowContext rows) throws IOException {
		RowConsumer result = null;
		
		int size = rows.size();
		// Row position i and table id can differ; each table that has segments to read adds one
		// consumer to the chain.
		for(int i=0; i<size; i++) {
			int tableId = rows.getTableId(i);
			FieldProducer src = getFieldProducer(tableId);
			FieldReceiver dest = getFieldReceiver(tableId);
			if (src != null && dest != null) {
				ClauseRowConsumer t = new ClauseRowConsumer(searcher, i, tableId, src, dest);
				if (t.segmentCount > 0) { 
					// With a session, each clause consumer is wrapped so that remote fields are
					// resolved through the local listen port.
					if (remoteFields != null) {
						result = RowConsumerChain.valueOf(result, new RemoteRowConsumer(i, t, remoteFields, tableId, localPort));
					} else {
						result = RowConsumerChain.valueOf(result, t);
					}
				}
			}
		}		
		
		// With no readable table the shared no-op consumer is returned, never null.
		return (result != null) ? result : NULL_FIELD_ACCESS;
	}		

	/**
	 * Flush the aggregate group key to all group key sinks. This should be
	 * called before summary rows are published.
	 * @param key The group keys
	 * @throws IOException 
	 */
	public void addGroupKey(BytesRef key) throws IOException {
		// A null key or the absence of group key collectors makes this a no-op.
		if (key != null && groupKeyCollector != null) {
			groupKeyCollector.addGroupKey(0, key);
		}
	}
	
	/**
	 * Provide support for constants.
	 * @throws IOException If it fails
	 */
	public void addConstants() throws IOException {
		if (clauses[0].constantCollector != null) {
			// Constants are triggered by feeding a dummy integer to the root constant collector;
			// only table 0 carries constants.
			clauses[0].constantCollector.addInteger(0, 0);
		}
	}
	
	/** 
	 * The collector receiving the score, or <code>null</code> if none is registered.
	 */
	public FieldCollector getScoreCollector() { return scoreCollector; }
	
	/**
	 * Add the current score
	 * @param score 
	 * @throws IOException 
	 */
	public void addScore(float score) throws IOException {
		if (scoreCollector != null) {
			scoreCollector.addFloat(0, score);
		}
	}
	
	/**
	 * Add the current score
	 * @param scorer The Lucene scorer
	 * @throws IOException 
	 */
	public void addScore(Scorer scorer) throws IOException {
		if (scoreCollector != null) {
			scoreCollector.addFloat(0, scorer.score());
		}
	}
	
	/**
	 * Get a re-assembled document after adding constants and the score
	 * and flushing all sinks.
	 * @param score 
	 * @return A published summary or aggregate row.
	 * @throws IOException 
	 */
	public SearchDocument getGroupDocument(float score) throws IOException {
		// Constants and score must reach their collectors before the flush, or the flushed row
		// would lack them.
		addConstants();
		addScore(score);
		flush();
		return getFields();
	}
	
	/**
	 * Get a re-assembled document after adding the score and flushing all sinks.
	 * @param score 
	 * @return The published root document.
	 * @throws IOException 
	 */
	public SearchDocument createRootDocument(float score) throws IOException {
		// The score is added before the flush so that the published root document carries it.
		addScore(score);
		flush();
		return getFields();
	}	
	
	/**
	 * Get a re-assembled document after flushing all sinks.
	 * @return The published child document.
	 * @throws IOException
	 */
	public SearchDocument createChildDocument() throws IOException {
		
		flush();
		return getFields();
	}
	
	/**
	 * Get the resolved endpoint to the scalar row state.
	 * @return All scalar field sinks flushed together.
	 */
	public Flushable getRowSink() {
		return Flushables.resolve(ssink);
	}
	
	/**
	 * Get the unresolved endpoint to the scalar row state.
	 * @return All scalar field sinks flushed together.
	 */
	public Flushable getRawRowSink() {
		return ssink;
	}	
	
	/**
	 * Get the resolved endpoint for the aggregate fields, if any defined
	 * @return The aggregate fields, if defined
	 */
	public Flushable getGroupSink() {
		return Flushables.resolve(asink);
	}
	
	/**
	 * Get the unresolved endpoint for the aggregate fields, if any defined
	 * @return The aggregate fields, if defined
	 */
	public Flushable getRawGroupSink() {
		return asink;
	}
	
	/**
	 * Flush current scalar row values or do nothing if none flushable
	 * @throws IOException 
	 */
	public void flushRow() throws IOException {
		if (ssink != null) {
			ssink.flush();
		}
	}
	
	/**
	 * Flush current aggregate field values or do nothing if none flushable
	 * @throws IOException 
	 */
	public void flushGroup() throws IOException {
		if (asink != null) {
			asink.flush();
		}
	}	
	
	/**
	 * Flush the current row and aggregate fields
	 * @throws IOException If an I/O related exception happens
	 */
	public void flush() throws IOException {
		if (ssink != null) {
			ssink.flush();
		}
		if (asink != null) {
			asink.flush();
		}
	}

	/**
	 * Get the published document for all fields
	 * @return The published document, its fields and any features or categories
	 * @throws IOException If an I/O related exception happens
	 */
	public SearchDocument getFields() throws IOException {
		
		SearchDocument doc = new SearchDocument();
		// A feature vector is attached only when at least one relevancy feature was added.
		if (featureCount != 0) {
			doc.setFeatures(new RelevancyFeatureVector(featureCount));
		}		
		
		for(FieldBuilder field = fieldsHead; field != null; field = field.nextField) {
			field.addField(doc);
		}
		
		return doc;
	}
	
	/**
	 * Save any outgoing result token state of all fields.
	 * @param output The output to save any output tokens
	 * @throws IOException If an I/O related exception happens 
	 */
	public void saveResult(DataOutput output) throws IOException {
		// Fields are saved in list order, and loadResult reads them in that same order, so both
		// sides must have added the same fields in the same order.
		for(FieldBuilder field = fieldsHead; field != null; field = field.nextField) {
			field.saveResult(output);
		}
	}
	
	/**
	 * Load any incoming result token state into all fields.
	 * @param input The input with any remote result states.
	 * @throws IOException If an I/O related exception happens
	 */
	public void loadResult(DataInput input) throws IOException {
		for(FieldBuilder field = fieldsHead; field != null; field = field.nextField) {
			field.loadResult(input);
		}		
	}
	
	/**
	 * Save the state of all fields
	 * @param output
	 * @throws IOException
	 */
	public void saveState(DataOutput output) throws IOException {
		for(FieldBuilder field = fieldsHead; field != null; field = field.nextField) {
			field.saveState(output);
		}		
	}
	
	/**
	 * Add the given input state to all fields
	 * @param input The incoming state from a (remote) document builder
	 * @throws IOException If an I/O related exception happens
	 */
	public void addState(DataInput input) throws IOException {
		// Incoming state is consumed field by field in list order and must match the order used by
		// saveState.
		for(FieldBuilder field = fieldsHead; field != null; field = field.nextField) {
			field.addState(input);
		}		
	}

	/**
	 * Clear all built-in field collectors.
	 */
	public void clear() {		
		for(FieldBuilder field = fieldsHead; field != null; field = field.nextField) {
			field.clear();
		}		
	}
	
	/**
	 * Release the underlying resources. This should be the last method to call.
	 */
	public void close() {
		// Each field is closed once in list order; the builder is not to be used afterwards.
		for(FieldBuilder field = fieldsHead; field != null; field = field.nextField) {
			field.close();
		}		
	}	

	/**
	 * Implementation that does nothing. This is alternative to throwing an exception
	 */
	private static final class NullRowConsumer implements DocConsumer, RowConsumer {
		
		@Override
		public void addDoc(int relativeDoc) { }	
		
		@Override
		public void addRow(int[] ports, int[] docs) { }
	}	
    
    /**
     * Resolve the field type for this field
     * @param field The field to type.
     * @return The field's type, or integer for a <code>null</code> field
     */
    public FieldType getType(FieldExpression field) {    	
    	if (field != null) {
    		return FieldType.valueOf(field.getType(schema.getSchema()));    		
    	} else {
    		// A null expression is typed as integer, matching the constant argument used for null
    		// fields.
    		return FieldType.INTEGER;
    	}
    }	
	
	/**
	 * Pre-process expressions for any aggregate functions
	 */
	private final class Inspector extends FieldExpressionHandler {

		@Override
		public FieldExpression handleFieldExpression(FieldExpression field) {
									
			if (field instanceof AggregateExpression) { 
				// Cache flags are saved before aggregate settings change them and are restored
				// afterwards, so changes stay inside the aggregate's children.
				boolean cacheMultiValue = DocumentBuilder.this.cacheMultiValue();
				boolean cacheSingleValue = DocumentBuilder.this.cacheSingleValue();
				
				try {
					AggregateFunctions.setCacheInfo(DocumentBuilder.this, (AggregateExpression) field);
					return field.rewriteChildren(this);
				} finally {
					DocumentBuilder.this.setCacheMultiValue(cacheMultiValue);
					DocumentBuilder.this.setCacheSingleValue(cacheSingleValue);
				}
				
			} else if (field instanceof Teaser) {
				// Teasers and scope fields turn off coercion caching for the whole builder;
				// nothing in this class turns it back on.
				DocumentBuilder.this.disableCachedFields();
				return field.rewriteChildren(this);
				
			} else if (field instanceof ScopeField) {
				DocumentBuilder.this.disableCachedFields();
				return field;
				
			} else if (field instanceof StoredField) {
				FieldDef f = DocumentBuilder.this.getFieldInfoOrNull(((StoredField) field).getFieldName());
				// Only fields that really resolve to stored values turn off caching; other stored
				// field references leave it on.
				if (StoredFieldFactory.isStored(DocumentBuilder.this, f)) {
					DocumentBuilder.this.disableCachedFields();
				}
				
				return field;
				
			} else if (field != null) {				
				return field.rewriteChildren(this);
			}
			
			// A null expression passes through as null.
			return null;
		}
		
	};
    
}
