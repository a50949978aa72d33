/*
 * Turns each facet request of a query into a collector attached to one of two shared document
 * builders, one over the whole result population and one over a sample, and records a FacetDef for
 * each facet it accepts. The public add dispatches on the request's class, and every path gets its
 * builder from getContext, rewrites the field expression, creates a field argument and attaches a
 * sink. The builders are created lazily on first use and reused by every later facet of the same
 * shallow mode. Once documents have been fed through the builders, callers walk getFacets and call
 * collect on each def to fill a FacetBuilder.
 */
package com.bradato.lucene.search;

import com.bradato.lucene.document.CacheMode;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.RemoteMode;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.search.facet.FacetBuilder;
import com.bradato.lucene.search.facet.FieldExpressionFacet;
import com.bradato.lucene.search.facet.date.DateCollector;
import com.bradato.lucene.search.facet.range.DateRangeCollector;
import com.bradato.lucene.search.facet.range.DecimalRangeCollector;
import com.bradato.lucene.search.facet.range.NumericRangeCollector;
import com.bradato.lucene.search.facet.range.RangeCollector;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.HighlightMode;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.facet.DateFacetRequest;
import com.bradato.sdk.search.facet.FacetRange;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.RangeFacetRequest;
import com.bradato.sdk.search.facet.ScopeFacetRequest;
import com.bradato.sdk.search.fields.AggregateExpression;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.LowerCase;
import com.bradato.sdk.search.fields.ScopeTeaser;
import com.bradato.sdk.search.fields.TitleCase;
import com.bradato.sdk.search.fields.UpperCase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds facet context while building a query.
 * 
 */
public class FacetContext {
  /**
   * Passed unchanged to every DateCollector this context creates, and exposed through isSegmented.
   */
  private final boolean segmented;
  private final QuerySearcher searcher;
  private final QueryRequest request;
  /**
   * Both builders stay null until a facet with the matching shallow mode reaches getContext, so
   * their getters can return null.
   */
  private DocumentBuilder allDocs;
  private DocumentBuilder sampleDocs;
  /**
   * Holds one entry per accepted facet, in the order add was called; requests whose field rewrites
   * to null, and range requests with no ranges, leave no entry.
   */
  private List<FacetDef> facets = new ArrayList<FacetDef>();

  public FacetContext(final QuerySearcher searcher, final QueryRequest request, final boolean segmented) {
    this.searcher = searcher;
    this.request = request;
    this.segmented = segmented;
  }

  public long getSeed() {
    return request.getSeed();
  }

  public boolean isSegmented() {
    return segmented;
  }

  public DocumentBuilder getAllDocs() {
    return allDocs;
  }

  public DocumentBuilder getSampleDocs() {
    return sampleDocs;
  }

  public int getSampleSize() {
    // The sample size is reported only once a sample builder exists; without a SAMPLE-mode facet
    // this is 0 whatever the request asks for.
    return (sampleDocs != null) ? request.getFacetSampleSize() : 0;
  }

  public List<FacetDef> getFacets() {
    return facets;
  }

  /**
   * Creates the builder for the request's shallow mode on first use and returns that same instance
   * afterwards, so all POPULATION facets share one builder and all SAMPLE facets share another;
   * any other mode throws IllegalArgumentException.
   */
  private DocumentBuilder getContext(final FacetRequest f) throws IOException {
    switch (f.getShallowMode()) {
      case POPULATION:
        allDocs = (allDocs == null) ? new DocumentBuilder(RemoteMode.FACET, searcher, CacheMode.FIELD, request) : allDocs;
        return allDocs;
      case SAMPLE:
        sampleDocs = (sampleDocs == null) ? new DocumentBuilder(RemoteMode.FACET_SAMPLE,
                                                                searcher,
                                                                CacheMode.FIELD,
                                                                request) : sampleDocs;
        return sampleDocs;
      default:
        throw new IllegalArgumentException("Facet mode '" + f.getShallowMode() + "' not supported");
    }
  }

  public void add(final FacetRequest request) throws IOException {
    // The instanceof checks run in this order, so a request matching several types goes to the
    // first matching handler; anything else goes to the generic path with its raw field
    // expression.
    if (request instanceof ScopeFacetRequest) {
      add((ScopeFacetRequest)request);
    } else if (request instanceof DateFacetRequest) {
      add((DateFacetRequest)request);
    } else if (request instanceof RangeFacetRequest) {
      add((RangeFacetRequest)request);
    } else {
      add(request, request.getFieldExpression());
    }
  }

  private void add(final ScopeFacetRequest request) throws IOException {
    final ScopeTeaser teaser = new ScopeTeaser(HighlightMode.RAW, request.getFieldExpression(), request.getScope(), null);
    // do not return teaser
    teaser.setHighlightScope("");
    teaser.setFallbackField("");
    teaser.setMergeFragments(false);
    teaser.setNumFragments(1024);
    teaser.setFragmentSize(0);
    // A TITLE, LOWER or UPPER case mode wraps the teaser in the matching case expression and
    // returns; any other mode falls through to add the bare teaser.
    switch (request.getCaseMode()) {
      case TITLE:
        add(request, new TitleCase(teaser));
        return;
      case LOWER:
        add(request, new LowerCase(teaser));
        return;
      case UPPER:
        add(request, new UpperCase(teaser));
        return;
    }
    add(request, teaser);
  }

  private void add(final FacetRequest request, final FieldExpression input) throws IOException {
    // A null rewrite skips the facet silently, with no def and no sink added. Otherwise the
    // argument becomes the builder's sink, and the facet is given the same argument plus the
    // searcher's resources, temp directory and the request's memory limit.
    final DocumentBuilder context = getContext(request);
    FieldExpression field = context.rewrite(input);
    if (field != null) {
      final FieldArgument arg = context.createArgument(field);
      context.addSink(arg);
      final FieldExpressionFacet facet = new FieldExpressionFacet(field,
                                                                  arg,
                                                                  searcher.getResources(),
                                                                  searcher.getTempDirectory(),
                                                                  request.getMaxMemoryUsage());
      searcher.register(facet);
      facets.add(new FieldFacetDef(request, field, facet));
    }
  }

  private RangeCollector getRange(final RangeFacetRequest request, final FieldArgument arg) throws IOException {
    // INTEGER, LONG, FLOAT, DOUBLE and MONEY share NumericRangeCollector; DATE and DECIMAL each
    // have their own collector, and every other type throws FACET_ERROR naming the type and the
    // unrewritten expression.
    switch (arg.getType()) {
      case INTEGER:
        return new NumericRangeCollector(arg);
      case LONG:
        return new NumericRangeCollector(arg);
      case FLOAT:
        return new NumericRangeCollector(arg);
      case DOUBLE:
        return new NumericRangeCollector(arg);
      case MONEY:
        return new NumericRangeCollector(arg);
      case DATE:
        return new DateRangeCollector(arg);
      case DECIMAL:
        return new DecimalRangeCollector(arg);
      default:
        throw new BradatoIOException(SearchEngineError.FACET_ERROR,
                                     "Range facet not supported for %s field: %s",
                                     arg.getType(),
                                     request.getFieldExpression());
    }
  }

  private void add(final RangeFacetRequest request) throws IOException {
    final FacetRange[] ranges = request.getRanges().toArray(FacetRange.EMPTY_ARRAY);
    // Returning here, before getContext, means a request with no ranges creates no builder and
    // adds no def.
    if (ranges.length == 0) {
      return;
    }
    final DocumentBuilder context = getContext(request);
    FieldExpression field = context.rewrite(request.getFieldExpression());
    if (field != null) {
      final FieldArgument arg = context.createArgument(field);
      RangeCollector facet = getRange(request, arg);
      // Ranges are added from last to first, each tagged with its position in the request: for
      // three ranges the calls pass indices 2, 1, then 0.
      for (int i = ranges.length - 1; i >= 0; --i) {
        facet.addRange(ranges[i], i);
      }
      // Unlike the generic path, the range collector itself is the sink, not the field argument.
      context.addSink(facet);
      facets.add(new RangeFacetDef(request, field, facet));
    }
  }

  private void add(final DateFacetRequest request) throws IOException {
    final DocumentBuilder context = getContext(request);
    FieldExpression field = context.rewrite(request.getFieldExpression());
    if (field != null) {
      final FieldArgument arg = context.createArgument(field);
      // The type check runs after the argument is created, so a non-DATE field fails with
      // FACET_ERROR before any sink or def is added.
      if (arg.getType() != FieldType.DATE) {
        throw new BradatoIOException(SearchEngineError.FACET_ERROR,
                                     "Date facet not supported for %s field: %s",
                                     arg.getType(),
                                     request.getFieldExpression());
      }
      // The collector takes the builder's locale and time zone along with this context's segmented
      // flag.
      final DateCollector facet = new DateCollector(request, context.getLocale(), context.getTimeZone(), segmented);
      context.addSink(arg);
      // The argument stays the builder's sink and forwards to the date collector as its parent at
      // index 0.
      arg.setParent(facet, 0);
      facets.add(new DateFacetDef(request, field, facet));
    }
  }

  /**
   * For drilldown sub-facets, unwrap DISTINCT aggregates (recursively) so that the underlying field expression is used.
   */
  private static FieldExpression optimizeForDrilldown(FieldExpression field) {
    // Unwraps nested DISTINCT aggregates recursively, e.g. DISTINCT(DISTINCT(x)) becomes x;
    // aggregates using any other method are returned unchanged.
    if (field instanceof AggregateExpression) {
      AggregateExpression f = (AggregateExpression)field;
      if (f.getMethod() == AggregateExpression.Method.DISTINCT) {
        // strip off distinct
        return optimizeForDrilldown(f.getExpression());
      }
    }
    return field;
  }

  /**
   * Pairs a request with the field name reported in the response; the stored field is the
   * drilldown-optimized form, so it can differ from the expression its collector was built on.
   */
  public static abstract class FacetDef {
    public final FacetRequest request;
    public final FieldExpression field;

    public FacetDef(final FacetRequest request, final FieldExpression field) {
      this.request = request;
      // Optimize fieldexpressions for use as drilldown facet fields
      this.field = optimizeForDrilldown(field);
    }

    /**
     * Writes only the field name; each subclass calls this first and then adds its own collector's
     * output.
     */
    public void collect(final FacetBuilder response) throws IOException {
      response.setField(this.field.toString());
    }
  }

  /**
   * Def for facets computed by a FieldExpressionFacet on the generic and scope paths.
   */
  private static final class FieldFacetDef extends FacetDef {
    private final FieldExpressionFacet facet;

    public FieldFacetDef(final FacetRequest request, final FieldExpression field, final FieldExpressionFacet facet) {
      super(request, field);
      this.facet = facet;
    }

    @Override
    public void collect(final FacetBuilder response) throws IOException {
      super.collect(response);
      facet.collect(response);
    }
  }

  /**
   * Def whose values come from the DateCollector fed by the date field argument.
   */
  private static final class DateFacetDef extends FacetDef {
    private final DateCollector facet;

    public DateFacetDef(final FacetRequest request, final FieldExpression field, final DateCollector facet) {
      super(request, field);
      this.facet = facet;
    }

    @Override
    public void collect(final FacetBuilder response) throws IOException {
      super.collect(response);
      facet.collect(response);
    }
  }

  /**
   * Def whose buckets come from the range collector registered directly as the builder's sink.
   */
  private static final class RangeFacetDef extends FacetDef {
    private final RangeCollector facet;

    public RangeFacetDef(final FacetRequest request, final FieldExpression field, final RangeCollector facet) {
      super(request, field);
      this.facet = facet;
    }

    @Override
    public void collect(final FacetBuilder response) throws IOException {
      super.collect(response);
      facet.collect(response);
    }
  }
}
