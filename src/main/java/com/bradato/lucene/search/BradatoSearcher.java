/*
 * Extends Lucene's IndexSearcher over a CoreReader with a schema and a search config, and adds
 * reference counting, explain gathering, weight creation for Bradato queries, filter resolution
 * and per-segment search loops. Weight creation takes a cached rewrite or rewrites the query,
 * builds a weight and normalizes it with the query norm of the similarity chosen by the score
 * flag. Each search method walks segments in id order, asks for a scorer per segment, skips
 * segments with no scorer, and sets the collector's segment before feeding it. The constructor
 * takes one reader reference, which doClose releases once decref brings the count to zero.
 * Subclasses supply the session, resources, caches, locale and join, filter and clause caches.
 */
package com.bradato.lucene.search;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.cache.ClauseCache;
import com.bradato.lucene.cache.RewriteCache;
import com.bradato.lucene.document.CacheMode;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.fields.QueryScore;
import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.IndexSchema;
import com.bradato.lucene.search.acl.AccessControlContext;
import com.bradato.lucene.search.filter.FilterDocs;
import com.bradato.lucene.search.filter.FilterDocsCollector;
import com.bradato.lucene.search.join.ClauseKey;
import com.bradato.lucene.search.join.JoinConfig;
import com.bradato.lucene.search.join.cardinality.Cardinality;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.search.query.WeightContext;
import com.bradato.lucene.search.rtf.RealTimeFieldSearcher;
import com.bradato.lucene.session.Session;
import com.bradato.lucene.session.SessionFieldStatistics;
import com.bradato.lucene.store.TempDirectory;
import com.bradato.lucene.util.SegmentDoc;
import com.bradato.lucene.util.SegmentOffsets;
import com.bradato.lucene.util.ordinal.DocTerms;
import com.bradato.lucene.util.ordinal.JoinKey;
import com.bradato.lucene.util.ordinal.SearcherTerms;
import com.bradato.lucene.util.resources.MemoryTracker;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.util.BradatoLogger;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.BulkScorer;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;

/**
 * An BradatoSearcher is used to perform queries against an IndexReader.
 *
 */
public abstract class BradatoSearcher extends IndexSearcher {
  
  protected static final BradatoLogger log = BradatoLogger.getLogger(BradatoSearcher.class);

  /**
   * Number of holders of this searcher; it starts at 1 for the creator, and the decrement that
   * reaches 0 runs doClose.
   */
  private final AtomicInteger refcount;
  
  protected final IndexSchema schema;

  protected final SearchConfig config;

  protected final CoreReader reader;
  
  /**
   * Entries added through addExplain. It is created lazily, so it stays null until the first call,
   * and its entries then appear in every later getExplain result.
   */
  private QueryExplain explain;
  
  public BradatoSearcher(final SearchConfig config, final IndexSchema schema, final CoreReader reader) {
    super(reader);
    this.refcount = new AtomicInteger(1); // Start out with a ref count of 1
    this.explain = null;
    this.reader = reader;
    this.config = config;
    this.schema = schema;
    // This reader reference is released by doClose when the searcher's own count reaches zero.
    LuceneUtils.incref(getClass(), reader);
  }
  
  /**
   * Builds a fresh QueryExplain on each call: the session entry only when a session exists, then
   * the resources entry, then every entry gathered by addExplain. The explain field itself is not
   * changed, so calling this repeatedly does not pile up session or resource entries.
   */
  public QueryExplain getExplain() {
    final QueryExplain result = new QueryExplain();
    final Session session = getSession();
    if (session != null) {
      result.add("session", session.explain());
    }
    result.add("resources", getResources().explain());
    if (explain != null) {
      result.addAll(explain);
    }
    return result;
  }
  
  public abstract int getLocalPort();
  
  public abstract Locale getLocale();
  public abstract TimeZone getTimeZone();
  
  public void addExplain(final String name, final QueryExplain value) {
    // The holder is created on first use, so a searcher that never adds explain entries
    // contributes nothing extra to getExplain.
    if (explain == null) explain = new QueryExplain();
    explain.add(name, value);
  }
  
  /**
   * The base version ignores the name and returns the default. The int overload does the same, and
   * subclasses may override either to supply real values.
   */
  public long getParameter(final String name, final long defaultValue) {
    return defaultValue;
  }
  
  public int getParameter(final String name, final int defaultValue) {
    return defaultValue;
  }
  
  public final LeafReaderContext getSegment(final int segmentId) {
    return reader.getSegment(segmentId);
  }

  public abstract DocumentBuilder getDocumentBuilder(final CacheMode mode) throws IOException;
  
  public abstract int getTableCount();
  public abstract int getTableId(final String name);
  public abstract String getTableName(final int tableId);
  
  public abstract JoinConfig getJoinConfig();
  
  public abstract List<String> getFeedback();
  public abstract List<String> getWarnings();
  
  public abstract void feedback(String feedback);
  public abstract void warn(String format, Object... args); 

  protected abstract String getComponentName();
  
  /**
   * Warnings are added before feedback. Each is tagged with this component's name and a category
   * key, and a null list is skipped.
   */
  public void addFeedback(final QueryResponse response) {
    List<String> warnings = getWarnings();
    if (warnings != null) {
      for (String warning : warnings) {
        response.addFeedback(getComponentName(), "engine.warning", warning);
      }
    }
    List<String> feedback = getFeedback();
    if (feedback != null) {
      for (String fb : feedback) {
        response.addFeedback(getComponentName(), "engine.feedback", fb);
      }
    }
  }
  
  public abstract WeightContext getWeightContext();
  public abstract WeightContext setWeightContext(final WeightContext context);
  
  public abstract AccessControlContext getAccessControl();
  public abstract AccessControlContext setAccessControl(final AccessControlContext context);
  
  public abstract Session getSession();
  
  public abstract TempDirectory getTempDirectory();
  
  public abstract QueryResources getResources();
  
  public abstract int getSearcherId();
  
  @Override
  public final CoreReader getIndexReader() {
    return reader;
  }

  public final IndexSchema getIndexSchema() {
    return schema;
  }
  
  public final SearchConfig getSearchConfig() {
    return config;
  }
  
  public SegmentOffsets getSegmentOffsets() {
    return reader.getSegmentOffsets();
  }

  public int getReferenceCount() {
    return refcount.get();
  }

  public final void incref() {
    refcount.incrementAndGet();
  }
  
  /**
   * Only the decrement that lands exactly on zero calls doClose, so each incref, and the initial
   * count of 1, needs one matching decref.
   */
  public final void decref() {
    if (refcount.decrementAndGet() == 0) {
      doClose();
    }
  }
  
  /**
   * Releases the reader reference taken in the constructor; an override that does not call super
   * leaves that reference held.
   */
  protected void doClose() {
    LuceneUtils.decref(getClass(), reader);
  }
  
  public abstract RealTimeFieldSearcher getRealTimeFieldSearcher();

  public final FieldDef getFieldInfo(final String name) throws BradatoIOException {
    return this.schema.getField(name);
  }

  public abstract SegmentDoc toLuceneId(String bradatoIndexId);

  /**
   * Dispatches to the {@link BradatoQuery} variant for Bradato queries.
   */
  @Override
  public Weight createNormalizedWeight(final Query query, final boolean needsScores)
  throws IOException {
    // Routes Bradato queries to the overload that applies Bradato flags; other Lucene queries use
    // the standard path.
    if (query instanceof BradatoQuery) {
      return createNormalizedWeight((BradatoQuery)query, needsScores);
    } else {
      return super.createNormalizedWeight(query, needsScores);
    }
  }

  public BradatoWeight createNormalizedWeight(final BradatoQuery query, final boolean needsScores) throws IOException {
    // QueryFlags.SCORE.apply(0, needsScores) starts from no flags and sets the score bit only when
    // scores are needed. No rewrite cache is used on this path.
    return createNormalizedWeight(query, null, QueryFlags.SCORE.apply(0, needsScores));
  }

  public BradatoWeight createNormalizedWeight(final BradatoQuery query, final int flags) throws IOException {
    return createNormalizedWeight(query, null, flags);
  }
  /**
   * Creates a normalized weight, using the cached rewrite if available.
   * 
   * @param query
   * @param cache
   * @param flags
   * @return
   * @throws IOException
   */
  public BradatoWeight createNormalizedWeight(final BradatoQuery query, final RewriteCache cache, final int flags) throws IOException {
    // The cache's query is used only when both the cache and its query are non-null. Otherwise the
    // query is rewritten against the core reader on every call.
    final BradatoQuery rewrite = cache != null && cache.getQuery() != null ? cache.getQuery() : query.rewrite(this.reader);
    final BradatoWeight weight = rewrite.createWeight(this, WeightContext.getInstance(), flags);
    // The weight's normalization value goes through the similarity picked by the score bit to get
    // a query norm. That norm is then pushed back into the weight with a top-level boost of 1.
    final float sum = weight.getValueForNormalization();
    final float norm = getSimilarity(QueryFlags.SCORE.isSet(flags)).queryNorm(sum);
    weight.normalize(norm, 1f);
    return weight;
  }

  /** Override to return the FieldStatistics to use with the real time searcher */
  protected abstract SessionFieldStatistics getSessionStatistics();
  
  /** Creates the query weight to use with query scores */
  public BradatoWeight createWeight(final QueryScore input) throws IOException {
    // A rewrite stored in the query resources takes precedence on both paths; only without one is
    // the query rewritten here.
    final BradatoQuery cache = getResources().getRewrite(input.getQuery());
    // Real-time scores are rewritten against the real-time reader and weighted with session field
    // statistics. The other branch uses this searcher with only the score flag set.
    if (input.isRealTime()) {
      final RealTimeFieldSearcher rtf = getRealTimeFieldSearcher();
      final BradatoQuery rewrite = cache != null ? cache : input.getQuery().rewrite(rtf.getIndexReader());
      return rewrite.createWeight(rtf.withStatistics(getSessionStatistics()), true);
    } else {
      final BradatoQuery rewrite = cache != null ? cache : input.getQuery().rewrite(this.reader);
      return rewrite.createWeight(this, WeightContext.getInstance(), QueryFlags.SCORE.flag());
    }
  }
  
  public SearcherTerms getJoinCache(final String primaryKey) throws IOException {
    return getJoinCache(getFieldInfo(primaryKey));
  }
  
  public SearcherTerms getJoinCache(final FieldDef primaryKey) throws IOException {
    // Passing the same field as both keys asks for the self-join, and only its primary-key terms
    // are returned.
    return getJoinCache(primaryKey, primaryKey).getPrimaryKey();
  }
  
  public JoinKey getJoinCache(final String primaryKey, final String foreignKey) 
  throws IOException {
    final FieldDef primary = getFieldInfo(primaryKey);
    // A null foreign key means the primary key joins to itself, the same as the single-field
    // overload.
    if (foreignKey == null) {
      return getJoinCache(primary, primary);
    } else {
      final FieldDef foreign = getFieldInfo(foreignKey);
      return getJoinCache(primary, foreign);
    }
  }
  
  public abstract JoinKey getJoinCache(final FieldDef primaryKey, final FieldDef foreignKey) 
  throws IOException;
  
  /**
   * Returns the term values for a document field for a segment.
   *
   * @param field
   *          the field
   * @param segmentId the segment
   * @return the term values
   * @throws IOException
   */
  public DocTerms getDocTerms(final FieldDef field, final int segmentId) throws IOException {
    // Delegates to the reader with this searcher's query resources, so any caching or memory
    // accounting follows those resources.
    return this.reader.getDocTerms(getResources(), field, segmentId);
  }
  
  public abstract BradatoQuery convert(final com.bradato.sdk.search.query.Query input) throws IOException;
  
  public abstract MemoryTracker getMemoryTracker(boolean instrument);
  
  public abstract Cardinality getClauseCache(final ClauseKey key) throws BradatoIOException;
  public abstract void addClauseCache(final ClauseKey key, final ClauseCache cache, final boolean materialized); 
  
  public abstract FilterDocs getFilterCache(final BradatoQuery filter) throws BradatoIOException;
  
  public abstract void saveFilterDocs(final MemoryTracker tracker, final BradatoQuery filter, final FilterDocs filterDocs, final long bytes);
  
  public abstract FilterDocs getFilterDocs(final BradatoQuery filter) throws BradatoIOException;
  
  public abstract FilterDocs getFilterDocs(final BradatoQuery input, final BradatoWeight filter) throws BradatoIOException;

  /**
   * Runs the filter weight over every segment into a FilterDocsCollector. A null scorer means no
   * matches, and that segment is skipped without setting it on the collector. On success the
   * resources are left for the returned FilterDocs. On an IOException or RuntimeException they are
   * released first, and the error is wrapped as FILTER_ERROR naming the filter.
   */
  protected final FilterDocs getFilterDocs(final Resources resources, final BradatoQuery filter, final BradatoWeight filterWeight) throws BradatoIOException {
    try {
      final FilterDocsCollector hits = new FilterDocsCollector(resources, this.reader);
      for (int segmentId = 0; segmentId < this.reader.size(); segmentId++) {
        final LeafReaderContext segment = this.reader.getSegment(segmentId);
        // Live docs are passed as the accepted docs, so deleted documents are not scored.
        final Scorer scorer = filterWeight.scorer(segment, segment.reader().getLiveDocs());
        if (scorer != null) {
          hits.setSegment(segment);
          hits.collect(scorer);
        }
      }
      return hits.get();
    } catch (final IOException e) {
      resources.release();
      throw new BradatoIOException(SearchEngineError.FILTER_ERROR, e, "Failed to resolve filter: %s", filter);
    } catch (final RuntimeException e) {
      resources.release();
      throw new BradatoIOException(SearchEngineError.FILTER_ERROR, e, "Failed to resolve filter: %s", filter);
    }
  }
  
  public void search(final BradatoQuery query, final Collector results) throws IOException {
    // Flags of 0 leave the score bit unset, so normalization uses the non-scoring similarity, and
    // no rewrite cache is consulted.
    final BradatoWeight weight = createNormalizedWeight(query, null, 0);
    search(weight, results);
  }

  public void search(final BradatoWeight query, final Collector results) throws IOException {
    for (int segmentId = 0; segmentId < reader.size(); segmentId++) {
      final LeafReaderContext segment = reader.getSegment(segmentId);
      final BulkScorer scorer = query.bulkScorer(segment, segment.reader().getLiveDocs());
      if (scorer != null) {
        // setSegment must come before score because the doc ids the collector then receives are
        // relative to this segment.
        results.setSegment(segment);
        scorer.score(results);
      }
    }
  }

  public void search(final BradatoWeight query, final AccessControlContext acl, final Collector results) throws IOException {
    // The access-control context is resolved once against this searcher before any segment. It
    // then wraps the query's bulk scorer for each segment, and a null scorer skips the segment.
    acl.resolve(this);
    for (int segmentId = 0; segmentId < reader.size(); segmentId++) {
      final LeafReaderContext segment = reader.getSegment(segmentId);
      final BulkScorer scorer = acl.bulkScorer(query, segment, segment.reader().getLiveDocs());
      if (scorer != null) {
        results.setSegment(segment);
        scorer.score(results);
      }
    }
  }
  
  public Explanation explain(final BradatoWeight weight, final int segmentId, final int segmentDocId) throws IOException {
    // segmentDocId is relative to the given segment, not a top-level doc id.
    return weight.explain(this.reader.getSegment(segmentId), segmentDocId);
  }

  public abstract <C extends Closeable> C register(C value);

  /**
   * Lucene hands back a plain IndexSearcher. Any other searcher type fails here with
   * BRADATO_SEARCHER_REQUIRED rather than with a ClassCastException later.
   */
  public static BradatoSearcher valueOf(final IndexSearcher searcher) throws IOException {
    if (searcher instanceof BradatoSearcher) {
      return (BradatoSearcher) searcher;
    } else {
      throw new BradatoIOException(SearchEngineError.BRADATO_SEARCHER_REQUIRED, "BradatoSearcher required for query.");
    }
  }
}
