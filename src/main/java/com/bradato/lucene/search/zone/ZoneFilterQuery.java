/*
 * Restricts a wrapped query to index segments whose zone passes a ZoneFilter, and leaves scoring
 * inside those segments to the wrapped query's weight. Rewriting merges nested zone restrictions
 * by intersecting their filters. It turns an empty filter or a non-matching inner query into
 * NonMatchingQuery. The weight wrapper asks the filter about each segment, so excluded segments
 * get no scorer and explain as no match.
 */
package com.bradato.lucene.search.zone;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.NonMatchingQuery;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.search.query.RefineQuery;
import com.bradato.lucene.search.query.RefineWeight;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;

/**
 * Only matches segments that contain the specified zones.
 */
public final class ZoneFilterQuery extends RefineQuery {
  
  protected final ZoneFilter filter;

  public ZoneFilterQuery (final BradatoQuery query, final String... zones) {
    this(query, new ZoneFilter(zones));
  }

  /**
   * Constructs a query that matches documents from zones accepted by the filter.
   * 
   * @param query
   *          the search query to filter
   * @param filter
   *          a segment filter that accepts zones
   */
  public ZoneFilterQuery (final BradatoQuery query, final ZoneFilter filter) {
      super(query);
      this.filter = filter;
  }

  @Override
  public void extractTerms(final ScoreTermCollector collector) throws IOException {
      // A zero-boost filter adds no scoring terms, so the wrapped query's terms are collected only
      // when this query can affect scores.
      if (getBoost()!=0.0f) {
          getSearchQuery().extractTerms(collector);
      }
  }


  public ZoneFilter getZoneFilter() {
      return filter;
  }

  
  @Override
  public BradatoQuery rewrite (final IndexReader reader) throws IOException {
    // An empty zone set can match nothing, so the whole query collapses before the inner query is
    // rewritten at all.
    if (filter.size()==0) {
        return NonMatchingQuery.getInstance();
    }
    final BradatoQuery query = getSearchQuery();
    final BradatoQuery rewrite = query.rewrite(reader);
    if (rewrite instanceof NonMatchingQuery) {
      return NonMatchingQuery.getInstance();
    }
    
    // Nested restrictions merge into one: an outer {a,b} over an inner {b,c} gives {b}, while {a}
    // over {c} gives an empty filter, which valueOf turns into NonMatchingQuery.
    if (rewrite instanceof ZoneFilterQuery) {
      final ZoneFilterQuery zq = (ZoneFilterQuery) rewrite;
      return ZoneFilterQuery.valueOf(zq.getSearchQuery(), filter.intersect(zq.filter)); 
    }
    // A ZoneQuery already matches whole segments, so restricting it just narrows its zones to the
    // intersection.
    if (rewrite instanceof ZoneQuery) {
      final ZoneQuery zq = (ZoneQuery) rewrite;
      return ZoneQuery.valueOf(filter.intersect(zq.getZoneFilter())); 
    }
    // Rewraps only when the inner query changed, carrying this query's boost over; otherwise it
    // returns this, which signals that rewriting has settled.
    if (query!=rewrite) {
      final ZoneFilterQuery rewritten = new ZoneFilterQuery(rewrite, filter);
      rewritten.setBoost(getBoost());
      return rewritten;
    }
    return this;
  }

  @Override
  public BradatoWeight createWeight (final IndexSearcher searcher, final int flags) throws IOException {
    // The inner weight does all normalization and scoring; the wrapper only adds per-segment
    // gating.
    return new ZoneFilterWeight(super.createWeight(searcher, flags));
  }

  @Override
  public int hashCode() {
    // XORs in the filter's hash so the zone set takes part in hashing, consistent with equals
    // comparing filters.
    return super.hashCode()^filter.hashCode();
  }

  @Override
  public boolean equals(final Object other) {
    if (other instanceof ZoneFilterQuery && super.equals(other)) {
      final ZoneFilterQuery o = (ZoneFilterQuery) other;
      return filter.equals(o.filter);
    }
    return false;
  }
  
  /**
   * Builds the cheapest equivalent query: no filter or a match-all filter returns the query
   * unchanged, an empty filter returns NonMatchingQuery, and only a real restriction allocates a
   * ZoneFilterQuery.
   */
  public static BradatoQuery valueOf(final BradatoQuery query, final ZoneFilter zoneFilter) {
    if (zoneFilter == null) {
      return query;
    }
    else if (zoneFilter.isMatchAll()) {
        return query;
    }
    else if (zoneFilter.size() == 0) {
        return NonMatchingQuery.getInstance();
    }
    
    return new ZoneFilterQuery(query, zoneFilter);
  }
  
  @Override
  public String toString (final String defaultField) {
    final StringBuilder buffer = new StringBuilder();
    // Renders the restriction as a conjunction, for example AND(.zone:a, <inner query>), using the
    // filter's toString.
    buffer.append("AND(").append(filter).append(", ");
    buffer.append(getSearchQuery().toString(defaultField)).append(")");
    return buffer.toString();
  }

  private final class ZoneFilterWeight extends RefineWeight {

      public ZoneFilterWeight (final BradatoWeight weight) {
          super(ZoneFilterQuery.this, weight);
      }

      @Override
      public QueryExplain explain() {
        return weight.explain();
      }

      @Override
      public void resolve (final BradatoSearcher searcher) throws IOException {
          weight.resolve(searcher);
      }

      @Override
      public Scorer scorer (final LeafReaderContext context, final Bits acceptDocs) throws IOException {
          // A null scorer means the segment contributes no documents, so the inner scorer is never
          // built for segments outside the zones.
          if (ZoneFilterQuery.this.filter.contains(context)) {
              return weight.scorer(context, acceptDocs);
          }
          return null;
      }

      @Override
      public Explanation explain (final LeafReaderContext segment, final Bits acceptDocs, final int doc) throws IOException {
          // Mirrors scorer: only segments in the zones delegate to the inner explanation.
          if (ZoneFilterQuery.this.filter.contains(segment)) {
              return weight.explain(segment, doc);
          }
          return explainNoMatch(doc);
      }
  }
  
}
