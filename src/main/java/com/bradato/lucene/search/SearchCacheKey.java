package com.bradato.lucene.search;

import com.bradato.lucene.session.SessionFieldStatistics;

import java.util.Objects;

/**
 * Cache key for search results.
 * 
 */
public final class SearchCacheKey {
  protected final boolean multiPartition;
  protected final ZoneKey zoneKey;
  protected final SearchDocsRequest request;
  protected final SessionFieldStatistics stats;

  private SearchCacheKey(boolean multiPartition, SearchDocsRequest request, SessionFieldStatistics stats, ZoneKey zoneKey) {
    this.multiPartition = multiPartition;
    this.request = request;
    this.zoneKey = zoneKey;
    this.stats = stats;
  }

  /**
   * Create the new key from the same request and partition mode, with the searcher's
   * field statistics and the new zone key.
   * 
   * @param searcher the searcher
   * @param newZones the new zone key
   * @return copy of this key with the new zone key
   */
  public SearchCacheKey newKey(QuerySearcher searcher, ZoneKey newZones) {
    return new SearchCacheKey(multiPartition, request, searcher.getFieldStatistics(), newZones);
  }
  
  @Override
  public int hashCode() {
    // Hashes on the request alone, so keys that differ only in partition mode, zone key or
    // statistics share a bucket and are told apart by equals; equal keys always have equal hashes.
    return request.hashCode();
  }
  
  @Override
  public boolean equals(Object other) {
    if (other instanceof SearchCacheKey) {
      SearchCacheKey o = (SearchCacheKey) other;

      // Stats may be null, so they are compared with Objects.equals; zoneKey and request are
      // dereferenced and must not be null.
      return multiPartition == o.multiPartition &&
             zoneKey.equals(o.zoneKey) &&
             request.equals(o.request) &&
             Objects.equals(stats, o.stats);
    }
    return false;
  }

  /**
   * Returns null when the request is not cacheable for this partition mode, so callers must check
   * before using the key.
   */
  public static SearchCacheKey valueOf(QuerySearcher searcher, SearchDocsRequest request) {
    final boolean mp = searcher.isMultiPartition();

    return request.isCacheable(mp) ? new SearchCacheKey(mp, request, searcher.getFieldStatistics(), searcher.view.zoneKey) : null;
  }
}
