/*
 * Limits a search query to selected index segments, chosen by a boolean array indexed by segment
 * ordinal. createWeight takes the search query's weight through RefineQuery and wraps it. The
 * wrapper's per-segment scorer and explain check the segment first, and its other calls go to the
 * wrapped weight. Equality and hashing add the array contents to RefineQuery's comparison of
 * class, boost and search query.
 */
package com.bradato.lucene.search.query;

import com.bradato.lucene.search.BradatoSearcher;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;

/**
 * Runs the search query only on the segments whose flag is set, by segment ordinal; other
 * segments, and ordinals past the array, match nothing.
 */
public final class SegmentFilterQuery extends RefineQuery {
  /**
   * Stored as passed, without a copy, so later changes to the array change both matching and
   * hashing.
   */
  private final boolean[] segments;

  public SegmentFilterQuery(final BradatoQuery query, final boolean[] segments) {
    super(query);
    this.segments = segments;
  }

  @Override
  public void extractTerms(final ScoreTermCollector collector) throws IOException {
    getSearchQuery().extractTerms(collector);
  }

  @Override
  public BradatoWeight createWeight(final IndexSearcher searcher, final int flags) throws IOException {
    // super.createWeight returns the search query's own weight, which becomes the wrapped weight.
    return new SegmentFilterWeight(super.createWeight(searcher, flags));
  }

  private boolean accept(final LeafReaderContext context) {
    // The length check comes first, so no index error can occur. With {true, false}, ordinal 0 is
    // accepted, 1 is rejected and 2 is rejected.
    return context.ord < segments.length && segments[context.ord];
  }

  @Override
  public int hashCode() {
    return super.hashCode() ^ Arrays.hashCode(segments);
  }

  @Override
  public boolean equals(final Object other) {
    // super.equals has already required the same class, so the cast holds.
    return super.equals(other) && Arrays.equals(segments, ((SegmentFilterQuery) other).segments);
  }

  @Override
  public String toString(final String defaultField) {
    return "SEGMENTS(" + super.toString(defaultField) + ")";
  }

  private final class SegmentFilterWeight extends RefineWeight {

    SegmentFilterWeight(final BradatoWeight weight) {
      super(SegmentFilterQuery.this, weight);
    }

    @Override
    public QueryExplain explain() {
      return weight.explain();
    }

    @Override
    public void resolve(final BradatoSearcher searcher) throws IOException {
      // Resolving the wrapped weight here lets RefineWeight call its create methods directly.
      weight.resolve(searcher);
    }

    @Override
    public Scorer scorer(final LeafReaderContext context, final Bits acceptDocs) throws IOException {
      // Returning null for a rejected segment means the segment contributes no documents.
      return accept(context) ? weight.scorer(context, acceptDocs) : null;
    }

    @Override
    public Explanation explain(final LeafReaderContext context, final Bits acceptDocs, final int doc) throws IOException {
      return accept(context) ? weight.explain(context, acceptDocs, doc) : explainNoMatch(doc);
    }
  }
}
