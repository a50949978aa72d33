/*
 * Maps each FieldExpression class to the factory that executes it, and builds the document readers
 * and sort comparators a query needs. A static registry is filled once in the class initializer
 * and consulted by the expression's exact runtime class. getSelectBuilder turns the requested
 * field list into a DocumentBuilder. Along the way it expands each '*' stored field into schema
 * fields through StarExpander, and it appends a score explanation for debug requests.
 * getSelectReader wraps that builder in a reader chosen by the join rollup mode. getSortComparator
 * asks the expression's factory for a direct comparator first and otherwise picks a typed
 * comparator from the argument's type.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.document.aggregate.AggregateFunctions;
import com.bradato.lucene.document.boost.DocBoostFactory;
import com.bradato.lucene.document.boost.GeoBoostFactory;
import com.bradato.lucene.document.cast.CastFactory;
import com.bradato.lucene.document.constant.ConstantFactory;
import com.bradato.lucene.document.constant.QueryParameterFactory;
import com.bradato.lucene.document.date.CurrentTimeFactory;
import com.bradato.lucene.document.date.DateAddFactory;
import com.bradato.lucene.document.date.DateDiffFactory;
import com.bradato.lucene.document.date.DateExtractFactory;
import com.bradato.lucene.document.date.DateFormatFactory;
import com.bradato.lucene.document.date.FreshnessFactory;
import com.bradato.lucene.document.fields.ClauseContextFactory;
import com.bradato.lucene.document.fields.FieldLengthFactory;
import com.bradato.lucene.document.fields.NumDocsFactory;
import com.bradato.lucene.document.fields.PhraseMatchFactory;
import com.bradato.lucene.document.fields.PhraseScoreFactory;
import com.bradato.lucene.document.fields.QueryScore;
import com.bradato.lucene.document.fields.QueryScoreFactory;
import com.bradato.lucene.document.fields.ScopeFrequencyFactory;
import com.bradato.lucene.document.fields.StoredFieldFactory;
import com.bradato.lucene.document.fields.TotalScopeFrequencyFactory;
import com.bradato.lucene.document.fields.TotalTermFrequencyFactory;
import com.bradato.lucene.document.highlight.MatchingTermsFactory;
import com.bradato.lucene.document.highlight.ScopeFieldFactory;
import com.bradato.lucene.document.highlight.TeaserFactory;
import com.bradato.lucene.document.logical.CoalesceFactory;
import com.bradato.lucene.document.logical.CompareFactory;
import com.bradato.lucene.document.logical.ConditionFactory;
import com.bradato.lucene.document.logical.LogicalFactory;
import com.bradato.lucene.document.logical.SwitchFactory;
import com.bradato.lucene.document.logical.UnionFactory;
import com.bradato.lucene.document.math.BinaryMathFactory;
import com.bradato.lucene.document.math.GeoDistanceFactory;
import com.bradato.lucene.document.math.ShapeFilter;
import com.bradato.lucene.document.math.ShapeFilterFactory;
import com.bradato.lucene.document.math.StandardScoreFactory;
import com.bradato.lucene.document.math.UnaryMathFactory;
import com.bradato.lucene.document.string.CollateFactory;
import com.bradato.lucene.document.string.ConcatFactory;
import com.bradato.lucene.document.string.LocateFactory;
import com.bradato.lucene.document.string.LowerCaseTransform;
import com.bradato.lucene.document.string.MultiValueJoinFactory;
import com.bradato.lucene.document.string.RegexMatchFactory;
import com.bradato.lucene.document.string.StringLengthFactory;
import com.bradato.lucene.document.string.SubStringTransform;
import com.bradato.lucene.document.string.TitleCaseTransform;
import com.bradato.lucene.document.string.TrimFactory;
import com.bradato.lucene.document.string.UpperCaseTransform;
import com.bradato.lucene.document.udf.UserDefinedFieldResolver;
import com.bradato.lucene.document.virtual.GroupByKey;
import com.bradato.lucene.document.virtual.GroupByKeyFactory;
import com.bradato.lucene.document.virtual.MatchingFieldsFactory;
import com.bradato.lucene.document.virtual.PartitionIdFactory;
import com.bradato.lucene.document.virtual.ScoreExplainFactory;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.sort.BytesFieldComparator;
import com.bradato.lucene.search.sort.DoubleFieldComparator;
import com.bradato.lucene.search.sort.FloatFieldComparator;
import com.bradato.lucene.search.sort.IntegerFieldComparator;
import com.bradato.lucene.search.sort.LongFieldComparator;
import com.bradato.lucene.search.sort.SortComparator;
import com.bradato.lucene.search.sort.SortInfo;
import com.bradato.lucene.search.sort.SortMode;
import com.bradato.lucene.search.sort.StringFieldComparator;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SchemaError;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.JoinRollupMode;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.Sort;
import com.bradato.sdk.search.fields.AggregateExpression;
import com.bradato.sdk.search.fields.BinaryMathExpression;
import com.bradato.sdk.search.fields.BooleanExpression;
import com.bradato.sdk.search.fields.Cast;
import com.bradato.sdk.search.fields.ClauseContext;
import com.bradato.sdk.search.fields.Coalesce;
import com.bradato.sdk.search.fields.Collate;
import com.bradato.sdk.search.fields.Compare;
import com.bradato.sdk.search.fields.Concat;
import com.bradato.sdk.search.fields.Condition;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.CurrentTime;
import com.bradato.sdk.search.fields.DateAdd;
import com.bradato.sdk.search.fields.DateDiff;
import com.bradato.sdk.search.fields.DateExtract;
import com.bradato.sdk.search.fields.DateFormat;
import com.bradato.sdk.search.fields.DocBoost;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.FieldLength;
import com.bradato.sdk.search.fields.Freshness;
import com.bradato.sdk.search.fields.GeoBoost;
import com.bradato.sdk.search.fields.GeoDistance;
import com.bradato.sdk.search.fields.Locate;
import com.bradato.sdk.search.fields.LowerCase;
import com.bradato.sdk.search.fields.MatchingFields;
import com.bradato.sdk.search.fields.MatchingTerms;
import com.bradato.sdk.search.fields.MultiValueJoin;
import com.bradato.sdk.search.fields.NumDocs;
import com.bradato.sdk.search.fields.PartitionId;
import com.bradato.sdk.search.fields.PhraseMatch;
import com.bradato.sdk.search.fields.PhraseScore;
import com.bradato.sdk.search.fields.QueryParameter;
import com.bradato.sdk.search.fields.RegexMatch;
import com.bradato.sdk.search.fields.ScopeField;
import com.bradato.sdk.search.fields.ScopeFrequency;
import com.bradato.sdk.search.fields.ScopeTeaser;
import com.bradato.sdk.search.fields.ScoreExplain;
import com.bradato.sdk.search.fields.StandardScore;
import com.bradato.sdk.search.fields.StoredField;
import com.bradato.sdk.search.fields.StringLength;
import com.bradato.sdk.search.fields.SubString;
import com.bradato.sdk.search.fields.Switch;
import com.bradato.sdk.search.fields.Teaser;
import com.bradato.sdk.search.fields.TitleCase;
import com.bradato.sdk.search.fields.TotalScopeFrequency;
import com.bradato.sdk.search.fields.TotalTermFrequency;
import com.bradato.sdk.search.fields.Trim;
import com.bradato.sdk.search.fields.UnaryMathExpression;
import com.bradato.sdk.search.fields.Union;
import com.bradato.sdk.search.fields.UpperCase;
import com.bradato.sdk.search.fields.UserDefinedField;
import com.bradato.util.FieldExpressionHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Methods to support execution of FieldExpressions against Lucene documents.
 */
public final class FieldExpressions {
  
  /**
   * A handle to the special star expression.
   */
  private static final FieldExpression STAR_FIELD = new StoredField("*");
  
  /**
   * A handle to the explain expression.
   */
  private static final FieldExpression SCORE_EXPLAIN = new ScoreExplain();
  
  /**
   * The list of fields returned if the request did not explicitly list any fields.
   */
  private final static FieldExpression[] DEFAULT_FIELDS = {STAR_FIELD};
  
  /**
   * Values are raw-typed, so a factory is called unchecked with whatever expression matched its
   * key.
   */
  private static Map<Class<? extends FieldExpression>, FieldExpressionFactory> factories = new HashMap<Class<? extends FieldExpression>, FieldExpressionFactory>();

  static {
    // Each expression class gets its own factory instance; Teaser and ScopeTeaser are served by
    // two separate TeaserFactory objects.
    register(Cast.class, new CastFactory());
    register(Constant.class, new ConstantFactory());
    register(QueryParameter.class, new QueryParameterFactory());
    register(AggregateExpression.class, new AggregateFunctions());
    register(BooleanExpression.class, new LogicalFactory());
    register(Compare.class, new CompareFactory());
    register(Condition.class, new ConditionFactory());
    register(Switch.class, new SwitchFactory());
    register(Coalesce.class, new CoalesceFactory());
    register(Union.class, new UnionFactory());
    register(DateFormat.class, new DateFormatFactory());
    register(Freshness.class, new FreshnessFactory());
    register(CurrentTime.class, new CurrentTimeFactory());
    register(DateExtract.class, new DateExtractFactory());
    register(DateAdd.class, new DateAddFactory());
    register(DateDiff.class, new DateDiffFactory());
    register(StringLength.class, new StringLengthFactory());
    register(RegexMatch.class, new RegexMatchFactory());
    register(Locate.class, new LocateFactory());
    register(SubString.class, new SubStringTransform());
    register(LowerCase.class, new LowerCaseTransform());
    register(UpperCase.class, new UpperCaseTransform());
    register(TitleCase.class, new TitleCaseTransform());
    register(Trim.class, new TrimFactory());
    register(Collate.class, new CollateFactory());
    register(Concat.class, new ConcatFactory());
    register(MultiValueJoin.class, new MultiValueJoinFactory());
    register(Teaser.class, new TeaserFactory());
    register(ScopeTeaser.class, new TeaserFactory());
    register(ScopeField.class, new ScopeFieldFactory());
    register(MatchingTerms.class, new MatchingTermsFactory());
    register(DocBoost.class, new DocBoostFactory());
    register(GeoBoost.class, new GeoBoostFactory());
    register(GeoDistance.class, new GeoDistanceFactory());
    register(StandardScore.class, new StandardScoreFactory());
    register(NumDocs.class, new NumDocsFactory());
    register(ScopeFrequency.class, new ScopeFrequencyFactory());
    register(TotalScopeFrequency.class, new TotalScopeFrequencyFactory());
    register(TotalTermFrequency.class, new TotalTermFrequencyFactory());
    register(FieldLength.class, new FieldLengthFactory());
    register(PhraseScore.class, new PhraseScoreFactory());
    register(PhraseMatch.class, new PhraseMatchFactory());
    register(QueryScore.class, new QueryScoreFactory());
    register(UnaryMathExpression.class, new UnaryMathFactory());
    register(BinaryMathExpression.class, new BinaryMathFactory());
    register(ShapeFilter.class, new ShapeFilterFactory());
    register(StoredField.class, new StoredFieldFactory());
    register(ClauseContext.class, new ClauseContextFactory());
    register(ScoreExplain.class, new ScoreExplainFactory());
    register(PartitionId.class, new PartitionIdFactory());
    register(MatchingFields.class, new MatchingFieldsFactory());    
    register(GroupByKey.class, new GroupByKeyFactory());
    register(UserDefinedField.class, new UserDefinedFieldResolver());
  }
  
  /**
   * Holds static members only, so instances are never created.
   */
  private FieldExpressions() {
    
  }
  
  /**
   * Scans an expression tree for ScoreExplain. The flag is the only output read, and once set it
   * stays true, so one instance can scan several fields.
   */
  private static final class ExplainCheck extends FieldExpressionHandler {
    private boolean explain = false;
    
    ExplainCheck() {
    }
    
    @Override
    public FieldExpression handleFieldExpression(FieldExpression input) {
      // Children of a ScoreExplain are not visited; finding it is enough to set the flag.
      if (input instanceof ScoreExplain) {
        explain = true;
      } else if (input != null) {
        // Recursion runs through rewriteChildren, which is handed this handler for the children. A
        // null input skips both branches and is returned as is.
        return input.rewriteChildren(this);
      }
      return input;
    }
  }
  
  /**
   * A null array yields false. The loop stops at the first field whose tree holds a ScoreExplain,
   * because the shared checker's flag never resets.
   */
  private static boolean containsExplain(FieldExpression[] fields) {
    if (fields != null) {
      ExplainCheck explain = new ExplainCheck();
      for (FieldExpression field : fields) {
        explain.handleFieldExpression(field);
        if (explain.explain) return true;
      }
    }
    return false;
  }
    
  /**
   * Returns the text before the first '*', or null when there is no star or the star is the first
   * character. For example, 'doc_*' gives 'doc_' and '*_txt' gives null.
   */
  private static String getStarPrefix(String alias) {
    if (alias !=null) {
      int index = alias.indexOf('*');
      if (index > 0) {
        return alias.substring(0, index);
      }
    }
    return null;
  }
    
  /**
   * Returns the text after the last '*', or null when there is no star or it ends the alias. For
   * example, '*_txt' gives '_txt' and 'doc_*' gives null. With two stars, 'a*b*c' yields prefix
   * 'a' and suffix 'c', and the middle 'b' is used by neither.
   */
  private static String getStarSuffix(String alias) {
    if (alias !=null) {
      int index = alias.lastIndexOf('*');
      if (index != -1 && index != alias.length() -1) {
        return alias.substring(index + 1);
      }
    }
    return null;
  }
  
  /**
   * Replaces a '*' stored field with the schema's fields. Each generated field arrives through the
   * FieldSource.Output callback and is dropped when its alias is already claimed by a listed
   * field.
   */
  private static class StarExpander implements FieldSource.Output {
    private final FieldExpression[] fields;
    /**
     * Stays null until the first callback, so the set is built only when a star is actually
     * expanded.
     */
    private Set<String> fieldNames = null;
    private final DocumentBuilder builder;
     
    public StarExpander(DocumentBuilder builder, FieldExpression[] fields) {
      this.builder = builder;
      this.fields = fields;
    }
    
    public boolean expand(FieldExpression f, ClauseContext clause, String alias) throws IOException {
      // ClauseContext wrappers are peeled recursively, and each level replaces the clause passed
      // on. With nested wrappers the innermost clause reaches the schema, while the alias stays
      // the one the caller gave.
      if (f instanceof ClauseContext) {
        ClauseContext context = (ClauseContext)f;
        return expand(context.getExpression(), context, alias);
      } else if (f instanceof StoredField) {
        StoredField source = (StoredField)f;
        // Only a stored field named exactly '*' is expanded. For example, alias 'meta_*' passes
        // prefix 'meta_' and suffix null.
        if ("*".equals(source.getFieldName())) {
          String prefix = getStarPrefix(alias);
          String suffix = getStarSuffix(alias);
          // Passes this expander as the output, so the fields the schema produces come back
          // through addField. Returning true tells the caller not to add the star expression
          // itself.
          builder.getIndexSchema().addFields(this, clause, prefix, suffix);
          return true;
        }
      }
      // Anything else, including a ClauseContext around a non-star expression, is left for the
      // caller to add as an ordinary field.
      return false;
    }
    
    @Override
    public void addField(FieldExpression field, String alias) throws IOException {
      // Holds the alias of every listed field, the star entries included, and is filled only once.
      if (fieldNames == null) {
        fieldNames = new HashSet<String>();
        for (FieldExpression f: fields) {
          fieldNames.add(f.getAlias());
        }
      }

      // A generated field whose alias matches a listed field's alias is skipped, so the listed
      // definition, which the main loop adds, is the only one kept under that name.
      if (!fieldNames.contains(alias)) {
        builder.addField(field, alias);
      }
    }
  }
    
  /**
   * Builds the FIELDS-mode builder for a select. The explain check runs on the caller's array, so
   * a debug request gets an extra ScoreExplain only when none of its expressions already contains
   * one; a null array counts as containing none.
   */
  public static DocumentBuilder getSelectBuilder(QuerySearcher searcher, CacheMode mode, QueryRequest request, FieldExpression[] fields) throws IOException {
    boolean explain = request.isDebug() && !containsExplain(fields);
    // A null field list means select everything: the lone default entry is the '*' stored field,
    // which the loop below expands.
    FieldExpression[] f = (fields != null) ? fields : DEFAULT_FIELDS;
    DocumentBuilder builder = new DocumentBuilder(RemoteMode.FIELDS, searcher, mode, request);
    // inspect receives the caller's array, which may be null, not the defaulted one.
    builder.inspect(fields);
    StarExpander star = new StarExpander(builder, f);
    for (FieldExpression field: f) {
      // Only an explicitly given alias is passed on, so an unaliased '*' expands with neither
      // prefix nor suffix.
      String alias = field.containsAlias() ? field.getAlias() : null;
      // Fields are added in request order, with each star replaced in place by its expansion.
      if (!star.expand(field, null, alias)) {
        builder.addField(field);
      }
    }
    // Added after every requested field and its expansion, so it never displaces a requested
    // field's position.
    if (explain) {
      builder.addField(SCORE_EXPLAIN);
    }
    builder.addFeatures(searcher.getFeatures());
    return builder;
  }

  // SQL rollup uses the SQL cache modes, everything else the tree modes; non-cacheable requests get the _NO_CACHE variant.
  private static CacheMode getCacheMode(QueryRequest request) {
    if (request.getJoinRollupMode() == JoinRollupMode.SQL) {
      return request.isCacheable() ? CacheMode.SQL : CacheMode.SQL_NO_CACHE;
    } else {
      return request.isCacheable() ? CacheMode.TREE : CacheMode.TREE_NO_CACHE;
    }
  }
  
  public static DocumentReader getSelectReader(QuerySearcher searcher, QueryRequest request) throws IOException {
    return getSelectReader(searcher, getCacheMode(request), request);
  }
  
  /**
   * Both early exits return a NullDocumentReader before any builder is created.
   */
  public static DocumentReader getSelectReader(QuerySearcher searcher, CacheMode cacheMode, QueryRequest request) throws IOException {
    JoinRollupMode mode = request.getJoinRollupMode();
    FieldExpression[] groupBy = request.getGroupBy();
    if (groupBy != null && groupBy.length > 0) {
      return new NullDocumentReader();
    }
    // Both limits must be zero. For example, rows 0 with search depth 10 still builds a full
    // reader.
    if (request.getRows() == 0 && request.getSearchDepth() == 0) {
      return new NullDocumentReader();
    }
    // AGGREGATE and SQL rollup both get an AggregateReader and every other mode gets a TreeReader,
    // all over the same kind of select builder.
    if (mode == JoinRollupMode.AGGREGATE) {
      return new AggregateReader(getSelectBuilder(searcher, cacheMode, request, request.getFields()));
    } else if (mode == JoinRollupMode.SQL) {
      return new AggregateReader(getSelectBuilder(searcher, cacheMode, request, request.getFields()));
    } else {
      return new TreeReader(getSelectBuilder(searcher, cacheMode, request, request.getFields()));
    }
  }
  
  /**
   * getFactory throws for an unregistered expression class; a registered factory may still return
   * null, meaning it offers no direct comparator.
   */
  public static SortComparator getDirectComparator(BradatoSearcher searcher, SortInfo sort, FieldExpression field, boolean asc, Sort.NullSortOrder nulls) throws IOException {
    return getFactory(field).toSortComparator(searcher, sort, field, asc, nulls);
  }
  
  public static SortComparator getSortComparator(BradatoSearcher searcher, SortInfo sort, Sort field) throws IOException {
    DocumentBuilder context = searcher.getDocumentBuilder(CacheMode.SORT_FIELD);
    // The expression is optimized before the factory lookup, so the factory used is the one for
    // the optimized expression's class, which may differ from the requested one.
    FieldExpression f = context.optimize(field.getField());
    SortComparator cmp = getDirectComparator(searcher, sort, f, field.isAscending(), field.getNullOrder());
    if (cmp == null) {
      // On this fallback path the order comes from the builder's view of the Sort, not from the
      // ascending flag and null order handed to the direct path.
      final SortMode order = context.getSortOrder(field);
      final FieldArgument arg = context.createArgument(f);
      // Only a warning; the sort still proceeds over stored fields.
      if (context.requiresStoredFields()) {
        searcher.warn("Slow Sort: Sort Expression '%s' references stored fields", field);
      }
      // Types share a comparator by storage form: BOOLEAN with INTEGER, DATE and MONEY with LONG,
      // DECIMAL with BINARY as bytes. POINT, SHAPE and any other type reach the default and fail
      // with ILLEGAL_SORT_FIELD_ERROR.
      switch(arg.getType()) {
      case BOOLEAN:return new IntegerFieldComparator(context, arg, sort, order);
      case INTEGER:return new IntegerFieldComparator(context, arg, sort, order);
      case LONG:   return new LongFieldComparator(context, arg, sort, order);
      case FLOAT:  return new FloatFieldComparator(context, arg, sort, order);
      case DOUBLE: return new DoubleFieldComparator(context, arg, sort, order);
      case DATE:   return new LongFieldComparator(context, arg, sort, order);
      case MONEY:  return new LongFieldComparator(context, arg, sort, order);
      case DECIMAL:return new BytesFieldComparator(context, arg, sort, order);
      case BINARY: return new BytesFieldComparator(context, arg, sort, order);
      case STRING: return new StringFieldComparator(context, arg, sort, order);
      default: throw new BradatoIOException(SchemaError.ILLEGAL_SORT_FIELD_ERROR, "Sorting not supported on %s type: %s", arg.getType(), field);
      }
    } else {
      return cmp;
    }
  }
  
  /**
   * The bound lets a factory written for a supertype serve a subclass. Lookup still uses the exact
   * class, though, so each subclass needs its own entry, and a later call for the same class
   * replaces the earlier factory.
   */
  public static <T extends FieldExpression> void register(Class<T> type, FieldExpressionFactory<? super T> factory) {
    factories.put(type, factory);
  }
  
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public static FieldExpressionFactory getFactory(FieldExpression field) throws BradatoIOException {
    
    FieldExpressionFactory factory = getFactoryOrNull(field);
    if (factory == null) {
      throw new BradatoIOException(SearchEngineError.UNSUPPORTED_FIELD_EXPRESSION, 
          "Unsupported FieldExpression used: %s", field);
    }
    return factory;
  }
  
  /**
   * Looks up the exact runtime class with no superclass search, returning null for a null field or
   * an unregistered class.
   */
  public static FieldExpressionFactory getFactoryOrNull(FieldExpression field) {
    return field != null ? factories.get(field.getClass()) : null;
  }

}
