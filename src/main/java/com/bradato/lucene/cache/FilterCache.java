/*
 * Holds a built filter document set behind a soft reference and counts its users, so memory is
 * charged to a shared Resources pool only while some caller holds the value strongly. The
 * constructor starts with one reference and a strong copy. get adds references and hands the cache
 * to the caller's tracker, and decref removes them. When the count reaches zero, the strong copy
 * is dropped and its bytes are freed, leaving only the soft reference that the collector may
 * clear.
 */
package com.bradato.lucene.cache;

import com.bradato.lucene.search.filter.FilterDocs;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.util.resources.MemoryTracker;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.lucene.util.resources.SharedResource;
import com.bradato.lucene.util.resources.SharedResourceCollector;

import java.io.Closeable;
import java.lang.ref.SoftReference;
import java.util.concurrent.atomic.AtomicLong;

public final class FilterCache extends SoftReference<FilterDocs>
                               implements SharedResource, Closeable {
  private final Resources       core;
  private final CacheStatistics stats;
  private final long            bytes;
  private final long            docs;
  private final AtomicLong      cacheHits = new AtomicLong(0);
  private final long            loadTime;
  private int                   refcount; 
  private FilterDocs            staticRef;
  
  public FilterCache(MemoryTracker mem, SearchCacheConfig config, FilterDocs value, long loadTime) {
    super(value);
    this.stats     = config.getFilterCacheStatistics();
    this.core      = mem.getResources();
    // The size is fixed at construction from the tracker, so every recharge and free uses the same
    // amount.
    this.bytes     = mem.getMemoryUsage();
    this.docs      = value.size();
    this.refcount  = 1;
    this.staticRef = value;
    this.loadTime  = loadTime;
  }
  
  public void close() {
    clear();
  }
  
  public Object getKey()  { return this; }
  
  public void collect(SharedResourceCollector collector) {
    collector.collect(this); 
  }

  public long getLoadTime()    { return loadTime;}
  public long getMemoryUsage() { return bytes; }
  
  public QueryExplain explain() {
    QueryExplain explain = new QueryExplain();
    explain.add("cache", "filter");
    explain.addCounter("docs",       docs);
    explain.addCounter("cache-hits", cacheHits.get());
    return explain;
  }
  
  public synchronized FilterDocs get(Resources parent) {
    // Revival path: bytes are charged before the soft lookup and refunded if the value was
    // collected, and the null return tells the caller to rebuild the filter.
    if (refcount == 0) {
      core.allocBytes(bytes);
      FilterDocs value = super.get();
      if (value == null) {
        core.freeBytes(bytes);
        return null;
      } else {
        staticRef = value;
      }
    }
    cacheHits.incrementAndGet();
    stats.cacheHit();
    refcount++;
    parent.track(this);
    return staticRef;
  }
  
  public boolean incref() {
    return false;
  }

  public synchronized void decref() {
    refcount--;
    if (refcount == 0) {
      staticRef = null;
      core.freeBytes(bytes);
    }
  }
}
