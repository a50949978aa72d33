/*
 * Turns a QueryRequest into an immutable, comparable search plan. The constructor converts the
 * query, facet filters, filters and boost queries into one conjunction. It may then wrap that
 * conjunction for field collapse, row filtering and relevancy-model boosting. Sort, group-by,
 * field and feature expressions are compiled through a single FieldCompiler, which also gathers
 * the phrase score fields they need. Flags for facets, scoring, SQL rows and caching are derived
 * along the way, and a precomputed hash plus a wide equals let plans built from equivalent input
 * compare equal.
 */
package com.bradato.lucene.search;

import com.bradato.lucene.document.fields.QueryScore;
import com.bradato.lucene.document.virtual.GroupByKey;
import com.bradato.lucene.search.bool.ConjunctionBuilder;
import com.bradato.lucene.search.boost.FieldBoost;
import com.bradato.lucene.search.collapse.CollapseQuery;
import com.bradato.lucene.search.filter.PostFilterQuery;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.lucene.search.relevancy.ScoringModel;
import com.bradato.lucene.util.TimeUnitUtils;
import com.bradato.sdk.search.FieldCollapse;
import com.bradato.sdk.search.JoinFacetMode;
import com.bradato.sdk.search.JoinRollupMode;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.Sort;
import com.bradato.sdk.search.facet.FacetFilter;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.ScopeFacetRequest;
import com.bradato.sdk.search.facet.ShallowMode;
import com.bradato.sdk.search.fields.AggregateExpression;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.Freshness;
import com.bradato.sdk.search.fields.PhraseScore;
import com.bradato.sdk.search.fields.ScoreExplain;
import com.bradato.sdk.search.fields.StoredField;
import com.bradato.sdk.search.fields.TotalScopeFrequency;
import com.bradato.sdk.search.fields.TotalTermFrequency;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.query.phrase.ScopeTerm;
import com.bradato.sdk.search.relevancy.RelevancyFeature;
import com.bradato.sdk.search.relevancy.RelevancyModel;
import com.bradato.util.DateUtils;
import com.bradato.util.FieldExpressionHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

/**
 * SearchDocsRequest describes how a query should be projected. If the query is faceted it also contains
 * how a query should be faceted.
 */
public final class SearchDocsRequest {

  /**
   * Default sort when the request gives none and is not streaming: a single relevancy sort. These
   * arrays are shared static instances that getSort may return, so callers must not modify them.
   */
  public static final Sort[] SCORE_SORT = new Sort[] {Sort.relevancySort()};
  public static final Sort[] NULL_SORT = new Sort[0];
  private final static FieldExpression[] DEFAULT_FIELD_SOURCES = new FieldExpression[0];
  private final static FacetRequest[] DEFAULT_FACETS = new FacetRequest[]{};
  private final static RelevancyFeature[] DEFAULT_FEATURES = new RelevancyFeature[]{};

  /**
   * Bits XORed into the hash so that plans differing only in these flags usually hash differently.
   */
  private static final int FACET_FLAG = 1;
  private static final int DEBUG_FLAG = 2;
  private static final int SORT_FLAG = 4;
  private static final int SCORING_FLAG  = 8;


  /**
   * Decides whether a facet request is kept in the facets array (it is returned) or only counted
   * (null is returned). Scope facets and any facet not in POPULATION mode are kept. A POPULATION
   * facet is dropped only when it has no field expression or a stored-field expression. Example: a
   * POPULATION facet over a StoredField returns null, and that makes the request faceted.
   */
  private static FacetRequest toFieldFacet( final FacetRequest request ) {
    if ( request instanceof ScopeFacetRequest ) {
      return request;
    }
    if ( request.getShallowMode() != ShallowMode.POPULATION ) {
      return request;
    }
    if ( request.getFieldExpression() == null ) {
      return null;
    }
    if ( request.getFieldExpression() instanceof StoredField ) {
      return null;
    }
    return request;
  }

  private final BradatoQuery query;
  private final Sort[] sort;
  private final FieldExpression[] groupBy;
  private final FieldExpression[] groupFields;
  private final FieldExpression groupByFilter;
  private final FieldExpression rowFilter;
  private final boolean faceted;
  private final int hash;
  private final long seed;
  private final boolean debug;
  private final JoinFacetMode joinFacetMode;
  private final ScoringModel scoringModel;
  private final boolean cacheable;
  private final SearchAxis collapse;
  private final boolean fieldCollapse;
  private final TimeZone timeZone;
  private final Locale locale;
  private final boolean scoring;
  private final boolean sql;
  private final FacetRequest[] facets;
  private final int facetSampleSize;
  private final RelevancyFeature[] features;
  private final List<QueryScore> scoreFields;



  /**
   * Steps run in a fixed order because later ones read earlier results: the query must exist
   * before traverse fills tables and flags, and sql must be known before the row filter is placed.
   * When streaming, a missing sort means no sorting instead of relevancy order.
   */
  public SearchDocsRequest(  final QueryResources resources, final QueryRequest request, boolean streaming ) throws IOException {
    
    final Sort[] defaultSort = streaming ? NULL_SORT : SCORE_SORT;
    
    final FieldCompiler compiler = new FieldCompiler( resources, request.getLocale() );

    this.locale = request.getLocale();

    final TimeZone tz = request.getTimeZone();
    // A null time zone falls back to UTC.
    this.timeZone = tz != null ? tz : DateUtils.UTC;

    final QueryRegistry queryRegistry = resources.getQueryRegistry();

    {

      // Calculate faceted
      // Calculate facetSampleSize
      int facetCount = 0;
      boolean sampleFacet = false;
      List<FacetRequest> fieldFacets = null;

      final List<FacetRequest> facetRequests = request.getFacets();
      if ( facetRequests != null ) {

        for ( FacetRequest facetRequest: facetRequests ) {
          final FacetRequest fieldFacet = toFieldFacet(facetRequest);
          if ( fieldFacet != null ) {
            // Created lazily, so requests with no kept facets share the empty DEFAULT_FACETS
            // array.
            fieldFacets = fieldFacets == null ? new ArrayList<FacetRequest>( facetRequests.size() ) : fieldFacets;
            fieldFacets.add(  fieldFacet );

            if ( fieldFacet.getShallowMode() == ShallowMode.SAMPLE ) {
              sampleFacet = true;
            }
          } else {
            // Dropped facets are only counted; faceted becomes true when at least one was dropped.
            facetCount += 1;
          }
        }

      }

      this.faceted = facetCount > 0;
      // toArray with a zero-length array allocates a new array of the right size, so the shared
      // constant is never filled.
      this.facets = fieldFacets != null ? fieldFacets.toArray( DEFAULT_FACETS ) : DEFAULT_FACETS;
      // The sample size is kept only when a kept facet uses SAMPLE mode, otherwise it is 0, so an
      // unused sample size does not make equal requests differ.
      this.facetSampleSize = sampleFacet ? request.getFacetSampleSize() : 0;
    }

    this.seed = request.getSeed();
    this.debug = request.isDebug();

    if ( faceted ) {
      this.joinFacetMode = request.getJoinFacetMode();
    } else {
      // The join facet mode is fixed to DISTINCT when not faceted, so equals does not depend on a
      // setting that is not used.
      this.joinFacetMode = JoinFacetMode.DISTINCT;
    }
    
    final ConjunctionBuilder queryBuilder = new ConjunctionBuilder();

    // The main query and every filter are converted with the request locale. Facet filters and
    // request filters become query filters, boost queries become boosts, and score functions
    // become field boosts compiled without a group-by rewrite.
    queryBuilder.add( queryRegistry.convert( request.getQuery(), request.getLocale() ) );
    
    final List<FacetFilter> facetFilters = request.getFacetFilters();
    if ( facetFilters != null ) {
      for ( final FacetFilter bucket: facetFilters ) {
        final Query queryFilter = bucket.getFilter();
        if ( queryFilter != null ) {
          queryBuilder.addQueryFilter( queryRegistry.convert( queryFilter, request.getLocale() ) );
        }
      }
    }

    final List<Query> requestFilters = request.getFilters();
    if ( requestFilters != null ) {
      for ( final Query f: requestFilters ) {
        if ( f != null ) {
          queryBuilder.addQueryFilter( queryRegistry.convert( f, request.getLocale()) );
        }
      }
    }
    
    final List<Query> boostQueries = request.getBoostQueries();
    if ( boostQueries != null && boostQueries.size() > 0 ) {
      for ( final Query b: boostQueries) {
        queryBuilder.addQueryBoost( queryRegistry.convert( b, request.getLocale()) );
      }
    }

    final List<FieldExpression> scoreFunctions = request.getScoreFunctions();
    if (scoreFunctions.size() > 0) {
      for (FieldExpression f : scoreFunctions) {
        queryBuilder.addFieldBoost(compiler.compile(f, null));
      }
    }

    BradatoQuery q = queryBuilder.getQuery();

    FieldCollapse fc = request.getFieldCollapse();
    this.fieldCollapse = (fc != null);
    if (fieldCollapse) {
      // DEFAULT mode wraps the query in a CollapseQuery and leaves collapse null. Any other mode
      // keeps the query and describes the collapse as a SearchAxis, whose sort is compiled here
      // too.
      if (fc.getMode() == FieldCollapse.Mode.DEFAULT) {
        q = new CollapseQuery(fc, q);
        this.collapse = null;
      } else {
        this.collapse = new SearchAxis(compiler, fc);
      }
    } else {
      this.collapse = null;
    }

    final Set<String> tables = new HashSet<String>();
    final Set<QueryFlags> flags = EnumSet.noneOf(QueryFlags.class);

    // Runs on the query after collapse wrapping but before the row filter and relevancy boost
    // wrappers are added. The table set then goes to the resources and, when it is non-empty under
    // SQL rollup, makes the request SQL. A NO_CACHE flag turns caching off below.
    q.traverse( flags, tables );

    resources.setTables(tables);

    final JoinRollupMode rollupMode = request.getJoinRollupMode();

    this.sql = (tables.size() > 0) && (rollupMode == JoinRollupMode.SQL);

    // Group keys are compiled first because the GroupByRewrite built from them turns the sort,
    // group filter and fields into references to key positions. Example: with groupBy [country,
    // city], a sort on city becomes GroupByKey(1, its alias).
    groupBy = compiler.compile( request.getGroupBy() );
    if(groupBy.length> 0 ) {
      // Rewrite groupByFilter, Sort and Fields based on the groupBy fields.
      final GroupByRewrite groupByKey = new GroupByRewrite(groupBy);

      // Grouped results default to no sort rather than relevancy.
      sort = compiler.compile( request.getSort(), groupByKey, SearchDocsRequest.NULL_SORT);
      groupByFilter = compiler.compile( request.getGroupByFilter(), groupByKey );

      FieldExpression[] f = request.getFields();
      if ( f == null ) {
        // With no field list, the output is every group key in order, each under its own alias.
        groupFields = new FieldExpression[ groupBy.length];
        for(int i=0; i<groupBy.length; i++) {
          groupFields[i] = new GroupByKey( i, groupBy[i].getAlias() );
        }
      } else {
        groupFields = new FieldExpression[f.length];

        for ( int i=0; i < f.length; i++ ) {
          groupFields[i] = compiler.compile( f[i], groupByKey );
        }
      }
    } else {
      // SQL rollup never defaults to relevancy sort, even when not streaming and even when no
      // tables were found.
      if (rollupMode == JoinRollupMode.SQL) {
        sort = compiler.compile(request.getSort(), null, NULL_SORT);
      } else {
        sort = compiler.compile( request.getSort(), null, defaultSort );
      }
      groupByFilter = null;
      groupFields = DEFAULT_FIELD_SOURCES;
      // The compiled result is discarded, but compiling still records in scoreFields any score
      // fields the requested fields need.
      compiler.compile( request.getFields() );
    }

    final FieldExpression rf = compiler.compile(request.getRowFilter(), null);
    // In SQL mode the row filter is kept for callers via getRowFilter. Otherwise it wraps the
    // query as a PostFilterQuery and getRowFilter returns null.
    if ( sql ) {
      this.rowFilter = rf;
    } else {
      if ( rf != null ) {
        q = new PostFilterQuery( q, rf);
      }
      this.rowFilter = null;
    }

    {
      final List<RelevancyFeature> featureSpec = request.getRelevancyFeatures();
      if ( featureSpec != null && featureSpec.size() > 0 ) {
        features = featureSpec.toArray(DEFAULT_FEATURES);
        // Each feature is replaced by a copy with a compiled field. The copy is built from the
        // name and field only, so the categorical flag is read first and set back afterwards.
        for ( int i=0; i < features.length; i++ ) {
          final boolean cat = features[i].isCategorical();
          features[i] = new RelevancyFeature( features[i].getName(), compiler.compile(features[i].getField(), null) );
          features[i].setCategorical(cat);
        }
        final RelevancyModel featureModel = request.getRelevancyModel();
        // The query is boosted by the model only when the model has at least one weight; the
        // features are compiled and exposed either way.
        if ( featureModel != null && featureModel.getWeights().size() != 0 ) {
          q = new FieldBoost(q, featureModel, features);
        }
      } else {
        features = DEFAULT_FEATURES;
      }
    }


    this.query = q;
    this.scoringModel = resources.getSimilarity();
    // This shares the compiler's list rather than copying it, so it holds every score field
    // registered by the compiles above, the collapse sort included.
    this.scoreFields = compiler.scoreFields;

    {
      // Compute scoring.

      if ( debug ) {
        // Scoring is needed in four cases: debug; a collapse whose sort is empty or uses the
        // score; a main sort that uses the score, where an empty main sort does not count; or a
        // null field list, which means all fields. Example: a non-debug request with sort [price]
        // and null fields still scores.
        this.scoring = true;
      } else if ( collapse != null && containsScore(collapse.sort, true) ) {
        this.scoring = true;
      } else if ( containsScore(this.sort, false) ) {
        this.scoring = true;
      } else if ( containsScore(request.getFields() ) ) {
        this.scoring = true;
      } else {
        this.scoring = false;
      }
    }
    
    if (  flags.contains( QueryFlags.NO_CACHE ) ) {
      this.cacheable = false;
    } else {
      // Debug requests are never cacheable.
      this.cacheable = request.isCacheable() && !debug;
      
    }

    // The hash covers a subset of what equals compares, which keeps it consistent with equals.
    // Time zone, locale, seed, row filter, group filter, score fields and the remaining flags are
    // checked only in equals.
    this.hash =
          this.query.hashCode()
          ^ Objects.hashCode( this.collapse )
          ^ (this.faceted ? FACET_FLAG : 0 )
          ^ (this.debug ? DEBUG_FLAG : 0)
          ^ (this.scoring ? SCORING_FLAG : 0)
          ^ Arrays.hashCode( this.groupBy )
          ^ Arrays.hashCode( this.groupFields )
          ^ Arrays.hashCode( this.sort )
          ^ Arrays.hashCode( this.facets)
          ^ Arrays.hashCode( this.features )
          ^ this.scoringModel.hashCode();
  }


  public List<QueryScore> getScoreFields() {
    return scoreFields;
  }


  public boolean isSQL() {
    return sql;
  }
  
  public boolean isScoring() {
    return scoring;
  }


  public boolean isDebug() {
    return debug;
  }


  public boolean isRowQuery() {
    return sql || isGroupBy();
  }
  
  public boolean isGroupBy() {
    return groupBy != null && groupBy.length > 0;
  }

  public FieldExpression getRowFilter() {
    return rowFilter;
  }


  public FacetRequest[] getFacets() {
    return facets;
  }


  public RelevancyFeature[] getFeatures() {
    return features;
  }


  public FieldExpression[] getGroupByFields() {
    return groupFields;
  }

  public FieldExpression getGroupByFilter() {
    return groupByFilter;
  }
  
  public boolean isFieldCollapse() {
    return fieldCollapse;
  }
  
  public SearchAxis getCollapse() {
    return collapse;
  }

  /**
   * Grouped requests are never cacheable across multiple partitions; otherwise the flag computed
   * in the constructor applies.
   */
  public boolean isCacheable( boolean multiPartition ) {
    if ( multiPartition && groupBy.length > 0 ) {
      return false;
    } else {
      return cacheable;
    }
  }

  public ScoringModel getScoringModel() {
    return this.scoringModel;
  }
  
  /**
   * True only for exactly one sort that is relevancy and descending. An empty sort, or relevancy
   * followed by a tie-breaker, gives false.
   */
  public boolean isRelevancySort() {
    return sort.length == 1 && sort[0].isRelevancySort() && sort[0].isDescending();
  }
  
  public boolean isSorted() {
    return sort.length > 0;
  }

  public boolean isFaceted() {
    return faceted;
  }

  public JoinFacetMode getJoinFacetMode() {
    return joinFacetMode;
  }

  public long getSeed() {
    return seed;
  }


  public TimeZone getTimeZone() {
    return timeZone;
  }

  public BradatoQuery getQuery() {
    return query;
  }


  public FieldExpression[] getGroupBy() {
    return groupBy;
  }
  
  public Sort[] getSort() {
    return sort;
  }

  @Override
  public int hashCode() {
    return hash;
  }

  @Override
  public boolean equals( Object other ) {
    if ( other == this ) {
      return true;
    } else if ( other instanceof SearchDocsRequest) {
      final SearchDocsRequest o = (SearchDocsRequest)other;
      // Cheap field comparisons come first, so most mismatches return before the query and array
      // comparisons run. The scoring model is compared by identity.
      return
          (this.hash == o.hash) &&
          (this.scoringModel == o.scoringModel) &&
          (this.debug == o.debug) &&
          (this.cacheable == o.cacheable) &&
          (this.seed == o.seed) &&
          (this.scoring == o.scoring) &&
          (this.faceted == o.faceted) &&
          (this.facetSampleSize == o.facetSampleSize) &&
          (this.sql == o.sql)&&
          (this.fieldCollapse == o.fieldCollapse) &&
          (this.sort.length == o.sort.length) &&
          (this.joinFacetMode == o.joinFacetMode) &&
          this.query.equals( o.query) &&
          Objects.equals( this.collapse, o.collapse) &&
          Arrays.equals( this.sort, o.sort ) &&
          Objects.equals( this.timeZone, o.timeZone) &&
          Objects.equals( this.locale, o.locale) &&
          Objects.equals( this.rowFilter, o.rowFilter) &&
          Arrays.equals( this.facets, o.facets ) &&
          Arrays.equals( this.groupFields,  o.groupFields) &&
          Arrays.equals( this.features, o.features ) &&
          Objects.equals( this.groupByFilter, o.groupByFilter) &&
          Objects.equals( this.scoreFields, o.scoreFields) &&
          Arrays.equals( this.groupBy, o.groupBy );
    } else {
      return false;
    }
  }

  /**
   * Collapse settings for non-DEFAULT modes: the field, the rows per group, and a sort compiled
   * with no default. An empty sort therefore stays empty, and in the scoring check it counts as
   * needing the score.
   */
  public static class SearchAxis {
    private final String field;
    private final int rows;
    private final Sort[] sort;

    public SearchAxis( final FieldCompiler compiler, final FieldCollapse collapse  ) {
      field = collapse.getField();
      rows = collapse.getRows();
      sort = compiler.compile( collapse.getSort(), null, SearchDocsRequest.NULL_SORT );
    }

    public String getField() {
      return field;
    }

    public int getRows() {
      return rows;
    }

    public Sort[] getSort() {
      return sort;
    }

    @Override
    public int hashCode() {
      return field.hashCode() ^ rows ^ Arrays.hashCode(sort);
    }

    @Override
    public boolean equals( Object other ) {
      if ( other instanceof SearchAxis) {
        final SearchAxis o = (SearchAxis)other;
        return (rows == o.rows) && field.equals( o.field ) && Arrays.equals( sort, o.sort );
      } else {
        return false;
      }
    }
  }


  private static boolean containsScore( final Sort[] sort, boolean defaultValue ) {
    if ( sort.length == 0 ) {
      return defaultValue;
    }
    final ScoreCheck sink = new ScoreCheck();
    for ( final Sort field: sort ) {
      sink.handleFieldExpression( field.getField() );
      if ( sink.score ) {
        return true;
      }
    }
    return false;
  }

  private static boolean containsScore( final FieldExpression[] fields ) {
    if ( fields != null ) {
      final ScoreCheck sink = new ScoreCheck();
      for ( final FieldExpression field: fields) {
        sink.handleFieldExpression( field );
        if ( sink.score ) {
          return true;
        }
      }
      return false;
    } else {
      // Null means everything
      return true;
    }
  }


  /**
   * Rewrites an expression so that any part matching a group key, ignoring alias, becomes a
   * GroupByKey that holds the key index and the part's own alias. It descends into plain
   * expressions and into FIRST, LAST, DISTINCT, MIN and MAX aggregates. Any other aggregate is
   * returned unchanged, with its children untouched.
   */
  final static class GroupByRewrite extends FieldExpressionHandler {
    private final FieldExpression[] keys;

    public GroupByRewrite( final FieldExpression ... keys ) {
      this.keys = keys;
    }
    @Override
    public FieldExpression handleFieldExpression( final FieldExpression v ) {
      for ( int i=0; i < keys.length; i++ ) {
        if ( v.equalsIgnoreAlias(keys[i])) {
          return new GroupByKey(i, v.getAlias() );
        }
      }
      if ( v instanceof AggregateExpression ) {
        final AggregateExpression f = (AggregateExpression)v;
        switch (f.getMethod()) {
          case FIRST: return v.rewriteChildren(this);
          case LAST: return v.rewriteChildren(this);
          case DISTINCT: return v.rewriteChildren(this);
          case MIN: return v.rewriteChildren(this);
          case MAX: return v.rewriteChildren(this);
          default: return v;
        }
      } else {
        return v.rewriteChildren(this);
      }
    }
  }



  /**
   * Compiles request expressions: it pins Freshness centers to their resolution, turns phrase
   * scores into QueryScore, and records in scoreFields each phrase score that PhraseScore,
   * TotalTermFrequency or TotalScopeFrequency needs. Use one instance per request, since the list
   * grows with every compile.
   */
  public static final class FieldCompiler extends FieldExpressionHandler {

    private final QueryResources res;
    private final List<QueryScore> scoreFields = new ArrayList<QueryScore>();
    private final Locale locale;

    public FieldCompiler( final QueryResources res, final Locale locale ) {
      this.res = res;
      this.locale = locale;
    }


    /**
     * Returns the original Sort when compiling leaves its field as the same object. A changed
     * field gives a new Sort with the same order and null order, and a null sort or a field that
     * compiles to null gives null.
     */
    public Sort compile( final Sort sort, final FieldExpressionHandler handler ) {
      if ( sort != null ) {
        FieldExpression source = sort.getField();
        FieldExpression dest = compile( source, handler );
        if ( dest == null ) {
          return null;
        } else if ( source != dest ) {
          return new Sort( dest, sort.getOrder(), sort.getNullOrder() );
        } else {
          return sort;
        }
      } else {
        return null;
      }
    }


    /**
     * Null or empty input returns defaultSort itself, not a copy. Otherwise each entry is
     * compiled, through the optional group-by rewrite, into a fresh array.
     */
    public Sort[] compile( final List<Sort> s, final  GroupByRewrite groupBy,  Sort[] defaultSort ) {
      if (s == null || s.size() == 0) {
        return defaultSort;
      } else {
        final Sort[] sort = s.toArray( new Sort[ s.size() ] );

        for (int i = 0; i < sort.length; i++) {
          sort[i] = compile(  sort[i], groupBy );
        }
        return sort;
      }
    }

    /**
     * Null or empty input yields the shared empty array; entries are compiled without a rewrite.
     */
    public FieldExpression[] compile( FieldExpression[] value ) {
      if ( value == null || value.length == 0 ) {
        return DEFAULT_FIELD_SOURCES;
      } else {
        final FieldExpression[] result = new FieldExpression[value.length];
        for ( int i=0; i < result.length; i++ ) {
          result[i] = compile( value[i], null );
        }
        return result;
      }
    }

    /**
     * Applies this compiler first and then the optional handler to its result, so a group-by
     * rewrite sees compiled expressions.
     */
    public FieldExpression compile( final FieldExpression field, FieldExpressionHandler handler ) {
      if ( field != null ) {
        FieldExpression result = handleFieldExpression( field );
        if ( result != null && handler != null ) {
          result = handler.handleFieldExpression(result);
        }
        return result;
      } else {
        return null;
      }
    }

    @Override
    public FieldExpression handleFieldExpression(FieldExpression input) {
      if (input instanceof Freshness) {
        final Freshness freshness = (Freshness) input;
        final Date center = freshness.getCenter();
        // A missing center uses the resources timestamp, and the time is then rounded to the
        // center resolution, so requests made within the same resolution window compile to the
        // same center. An input whose explicit center already lies on a boundary is returned as
        // is, which lets compile(Sort) keep the original Sort.
        final long centerTime = center != null ? center.getTime() : res.getTimeStamp();
        final long newTime = TimeUnitUtils.round(freshness.getCenterResolution(), centerTime);
        if (center != null && center.getTime() == newTime) {
          return input;
        } else {
          return new Freshness(freshness, new Date( newTime) );
        }
      } else if ( input instanceof PhraseScore) {
        try {
          // If conversion throws IOException, the PhraseScore stays in place and nothing is
          // recorded.
          QueryScore rewrite = QueryScore.valueOf(res.getQueryRegistry(), (PhraseScore) input, locale);
          scoreFields.add( rewrite );
          return rewrite;
        } catch (IOException e) {
          return input;
        }
      } else if ( input instanceof TotalTermFrequency) {
        try {
          final TotalTermFrequency s = (TotalTermFrequency) input;
          // Term and scope frequencies are returned unchanged but register a matching phrase
          // score; a failure just leaves it unregistered.
          PhraseScore p = new PhraseScore( s.getFieldName(), new ScopeTerm(".") );
          scoreFields.add( QueryScore.valueOf( res.getQueryRegistry(), p , locale) );
        } catch (IOException e) {
          // no score fields available
        }
        return input;
      } else if ( input instanceof TotalScopeFrequency) {
        try {
          final TotalScopeFrequency s = (TotalScopeFrequency) input;
          PhraseScore p = new PhraseScore( s.getFieldName(), new ScopeTerm(s.getScope()) );
          scoreFields.add( QueryScore.valueOf( res.getQueryRegistry(), p, locale ) );
        } catch (IOException e) {
          // no score fields available
        }
        return input;
      } else {
        // Other expressions are rebuilt with this compiler applied to their children; the types
        // matched above are not descended into.
        return input.rewriteChildren( this );
      }
    }
  }




  /**
   * Sets score once it meets a ScoreExplain or a stored field named ".score", and the flag never
   * resets, so callers stop at the first true. Matched nodes are not descended into, and null
   * input is returned as is.
   */
  private final static class ScoreCheck extends FieldExpressionHandler {
    private boolean score = false;

    @Override
    public FieldExpression handleFieldExpression(FieldExpression input) {
      if( input instanceof ScoreExplain ) {
        score = true;
      } else if ( input instanceof StoredField ) {
        if ( ".score".equals( ((StoredField)input).getFieldName() ) ) {
          score = true;
        }
      } else if ( input != null ) {
        return input.rewriteChildren(this);
      }
      return input;
    }
  };

}
