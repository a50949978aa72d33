/*
 * Tracks the resources of one query: its request, timestamp, scoring model, a query registry tied
 * to this instance, a cache of query rewrites, the sorted list of table names, and the shared
 * caches it has taken. Caches are appended through track, and release drops one reference from
 * each in reverse order before releasing the tracked memory. explain reports memory usage and
 * merges statistics of the tracked caches by key.
 */
package com.bradato.lucene.search;

import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.lucene.search.relevancy.ScoringModel;
import com.bradato.lucene.util.resources.MemoryTracker;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.lucene.util.resources.SharedResource;
import com.bradato.lucene.util.resources.SharedResourceCollector;
import com.bradato.sdk.search.QueryRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public final class QueryResources extends MemoryTracker {
  /**
   * Shared default holding only ".root"; getTables can return this same array, so callers must not
   * modify it.
   */
  private static final String[] DEFAULT_TABLES = new String[] {".root"};
  private static final SharedResource[] DEFAULT_CACHES = new SharedResource[0];

  private final QueryRegistry queryRegistry;
  private final ScoringModel similarity;
  private int cacheCount = 0;
  /**
   * Starts as the shared empty array, so the first track call always allocates a new one.
   */
  private SharedResource[] caches = DEFAULT_CACHES;
  private String[] tables = DEFAULT_TABLES;
  private final long timestamp;
  private final QueryRequest request;

  /**
   * Looked up with the queries' equals and hashCode; getRewrite returns null when no rewrite was
   * stored.
   */
  private final Map<BradatoQuery, BradatoQuery> rewriteCache = new HashMap<BradatoQuery, BradatoQuery>();

  public QueryResources(final long timestamp,
                        final Resources core,
                        final QueryRegistry queryRegistry,
                        final QueryRequest request,
                        final ScoringModel similarity) {
    super(core);
    this.timestamp = timestamp;
    // Builds a new registry from the given one and this instance instead of keeping the caller's
    // registry.
    this.queryRegistry = new QueryRegistry(queryRegistry, this);
    this.similarity = similarity;
    this.request = request;
  }

  public BradatoQuery getRewrite(final BradatoQuery input) {
    return rewriteCache.get(input);
  }

  public void addRewrite(final BradatoQuery input, final BradatoQuery rewrite) {
    rewriteCache.put(input, rewrite);
  }

  @Override
  public QueryRequest getQueryRequest() {
    return request;
  }

  @Override
  public long getTimeStamp() {
    return timestamp;
  }

  public ScoringModel getSimilarity() {
    return similarity;
  }

  public String[] getTables() {
    return tables;
  }

  public void setTables(final Set<String> value) {
    // Non-empty sets are sorted and placed after ".root": {"b", "a"} gives [".root", "a", "b"]; an
    // empty set restores the default.
    if (value.size() > 0) {
      String[] t = value.toArray(new String[value.size()]);
      Arrays.sort(t);
      tables = new String[t.length + 1];
      tables[0] = ".root";
      for (int i = 0; i < t.length; ++i) {
        tables[i + 1] = t[i];
      }
    } else {
      tables = DEFAULT_TABLES;
    }
  }

  public QueryRegistry getQueryRegistry() {
    return queryRegistry;
  }

  @Override
  public void track(final SharedResource cache) {
    // Grows by two slots when full: lengths go 0, 2, 4, and so on.
    if (cacheCount == caches.length) {
      caches = Arrays.copyOf(caches, cacheCount + 2);
    }
    caches[cacheCount] = cache;
    ++cacheCount;
  }

  @Override
  public void release() {
    // Drops references in reverse tracking order and nulls each slot; cacheCount ends at 0, so a
    // second release touches no cache before super.release runs.
    while (cacheCount > 0) {
      --cacheCount;
      caches[cacheCount].decref();
      caches[cacheCount] = null;
    }
    super.release();
  }

  @Override
  public QueryExplain explain() {
    QueryExplain explain = new QueryExplain();
    explain.addMemoryUsage("mem-usage", getMemoryUsage());
    explain.addMemoryUsage("max-mem-usage", getMaxMemoryUsage());
    // The caches entry is added only when at least one cache is tracked.
    if (cacheCount > 0) {
      final CacheCollector collector = new CacheCollector();
      for (int i=0; i < cacheCount; ++i) {
        caches[i].collect(collector);
      }
      // Entries are listed in the HashMap's iteration order, not in tracking order.
      QueryExplain[] cacheExplain = new QueryExplain[collector.stats.size()];
      int size = 0;
      for (CacheStatistics entry : collector.stats.values()) {
        cacheExplain[size] = entry.explain();
        ++size;
      }
      explain.add("caches", cacheExplain);
    }
    return explain;
  }

  /**
   * @return a human-readable description of the stats for this set of resources.
   * 
   * @see #explain()
   */
  @Override
  public String toString() {
    // Builds a fresh explain on every call.
    return explain().toString();
  }

  /**
   * Gathers the tracked caches, ignoring repeats of the same instance, and merges distinct
   * instances that share a key into one statistics entry.
   */
  private static final class CacheCollector implements SharedResourceCollector {
    final Map<Object, CacheStatistics> stats = new HashMap<Object, CacheStatistics>();
    final Map<SharedResource, SharedResource> uniq = new IdentityHashMap<SharedResource, SharedResource>();

    @Override
    public void collect(final SharedResource cache) {
      // Dedupes by identity: the same instance seen twice counts once, while two instances with
      // equal keys are summed and counted as two segments.
      if (!uniq.containsKey(cache)) {
        Object key = cache.getKey();
        CacheStatistics cs = stats.get(key);
        if (cs == null) {
          stats.put(key, new CacheStatistics(cache));
        } else {
          cs.add(cache);
        }
        uniq.put(cache, cache);
      }
    }
  }

  /**
   * Sums memory usage and load time over all caches sharing a key; the explain text starts from
   * the first cache seen.
   */
  private static final class CacheStatistics {
    private final SharedResource base;
    private int segments = 1;
    private long memoryUsage = 0L;
    private long loadTime = 0L;

    public CacheStatistics(final SharedResource cache) {
      base = cache;
      memoryUsage = cache.getMemoryUsage();
      loadTime = cache.getLoadTime();
    }

    public void add(final SharedResource cache) {
      memoryUsage += cache.getMemoryUsage();
      loadTime += cache.getLoadTime();
      ++segments;
    }

    public QueryExplain explain() {
      QueryExplain explain = base.explain();
      // The segment counter appears only when more than one cache was merged.
      if (segments > 1) {
        explain.addCounter("segments", segments);
      }
      explain.addTimeMillis("load-time", loadTime);
      explain.addMemoryUsage("mem-usage", memoryUsage);
      return explain;
    }
  }
}
