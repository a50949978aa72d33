/*
 * Creates the search, clause, filter and document caches from SearchConfig settings and keeps the
 * shared statistics objects for the search, filter and document caches. Each factory returns the
 * shared EmptyCache when its computed size is not positive. Otherwise the search, filter and
 * document factories add the size of each cache they create to that kind's capacity counter, and
 * clause caches have no statistics.
 */
package com.bradato.lucene.cache;

import com.bradato.lucene.document.cache.CacheDocument;
import com.bradato.lucene.search.SearchConfig;
import com.bradato.platform.util.cache.Cache;
import com.bradato.platform.util.cache.EmptyCache;

import java.io.Closeable;

public final class SearchCacheConfig {
  protected final SearchConfig   config;
  protected final CacheStatistics docCacheStats    = new CacheStatistics();
  protected final CacheStatistics filterCacheStats = new CacheStatistics();
  protected final CacheStatistics searchCacheStats = new CacheStatistics();
  
  public SearchCacheConfig(SearchConfig config) {
    this.config  = config;
  }

  public CacheStatistics getDocumentCacheStatistics() {
    return docCacheStats; 
  }

  public CacheStatistics getSearchCacheStatistics() {
    return searchCacheStats; 
  }

  public CacheStatistics getFilterCacheStatistics() {
    return filterCacheStats; 
  }
  
  public <K, V> Cache<K, V> newSearchCache() {
    int    size     = config.getSearchCacheSize();
    float  autowarm = config.getSearchAutowarmFactor();
    if (size > 0) {
      searchCacheStats.capacity.addAndGet(size);
      return new SoftLRUCache<K,V>(size, size, autowarm);
    }
    return EmptyCache.getInstance();
  }
  
  public <K, V extends Closeable> Cache<K, V> newClauseCache() {
    int    size     = config.getClauseCacheSize();
    if (size > 0) {
      return new CloseableCache<K,V>(size, size, 0);
    }
    return EmptyCache.getInstance();
  }
  
  public <K, V extends Closeable> Cache<K, V> newFilterCache() {
    int    size     = config.getFilterCacheSize();
    float  autowarm = config.getFilterAutowarmFactor();
    if (size > 0) {
      filterCacheStats.capacity.addAndGet(size);
      return new CloseableCache<K,V>(size, size, autowarm);
    }
    return EmptyCache.getInstance();
  }

  public Cache<Integer, CacheDocument> newDocumentCache(int maxDoc) {
    int min  = Math.min(config.getDocumentCacheMinSize(),  maxDoc);
    int max  = Math.min(config.getDocumentCacheMaxSize(),  maxDoc);
    // The document cache size is the load-factor share of maxDoc, clamped between the min and max
    // settings, both capped at maxDoc. For example, maxDoc 1000, min 100, max 500 and factor 0.2
    // give load 200 and size 200, while maxDoc 50 caps both bounds at 50 and gives 50.
    int load = (int) (maxDoc * config.getDocumentCacheLoadFactor());
    int size = Math.min(max, Math.max(min, load));
    if (size > 0) {
      docCacheStats.capacity.addAndGet(size);
      return new SoftLRUCache<Integer, CacheDocument>(size, size, 0);
    }
    return EmptyCache.getInstance();
  }
}
