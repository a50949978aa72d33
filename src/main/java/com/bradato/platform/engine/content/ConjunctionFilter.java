package com.bradato.platform.engine.content;

import com.bradato.sdk.ingest.IngestDocument;

import java.util.List;

/**
 * And together a collection of Content Routing Filters.
 *
 */
public class ConjunctionFilter implements ContentRoutingFilter {
  private static final ContentRoutingFilter[] DEFAULT_FILTERS = new ContentRoutingFilter[0];

  private final ContentRoutingFilter[] filters;

  /**
   * Constructor.
   *
   * @param filters Filters to and together.
   */
  private ConjunctionFilter(ContentRoutingFilter...filters) {
    // A null varargs array becomes an empty filter list, which matches every document.
    this.filters = (filters != null) ? filters : ConjunctionFilter.DEFAULT_FILTERS;
  }

  @Override
  public boolean isDefaultRoute() {
    // With no filters the conjunction matches everything, so it counts as a default route.
    return filters.length == 0;
  }

  @Override
  public boolean matches(IngestDocument doc) {
    // Short-circuits on the first filter that rejects, so later filters are not evaluated.
    for (ContentRoutingFilter filter: this.filters) {
      if (!filter.matches(doc)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();
    // Reads filters[0] without a length check; instances built through valueOf always hold two or
    // more filters.
    buffer.append(filters[0]);
    for (int i=1;i<this.filters.length;++i) {
      buffer.append(" and ").append(this.filters[i]);
    }
    return buffer.toString();
  }

  /**
   * Create a ContentRoutingFilter that and's together a set of content routing filters.
   *
   * @param filters Filters to be and'd together. If no filters are provided, then a filter matching all documents is returned.
   *
   * @return new ContentRoutingFilter.
   */
  public static ContentRoutingFilter valueOf(ContentRoutingFilter... filters) {
    // Zero filters means "match all", and a single filter is returned unwrapped rather than being
    // wrapped.
    if ((filters == null) || (filters.length == 0)) {
      return new AllMatchContentRoutingFilter();
    } else if (filters.length == 1) {
      return filters[0];
    }
    return new ConjunctionFilter(filters);
  }

  /**
   * Create a ContentRoutingFilter that and's together a set of content routing filters.
   *
   * @param filters Filters to be and'd together. If no filters are provided, then a filter matching all documents is returned.
   *
   * @return new ContentRoutingFilter.
   */
  public static ContentRoutingFilter valueOf(List<ContentRoutingFilter> filters) {
    if (filters == null) {
      return new AllMatchContentRoutingFilter();
    }
    // The empty array only supplies the element type; toArray allocates a correctly sized array.
    return valueOf(filters.toArray(ConjunctionFilter.DEFAULT_FILTERS));
  }
}
