/*
 * Counters for one cache, each an atomic so that callers can update them without locking. status()
 * copies each counter into a SearchCacheStatus. Every counter is read separately, so one snapshot
 * may mix values from concurrent updates.
 */
package com.bradato.lucene.cache;

import com.bradato.admin.api.SearchCacheStatus;
import com.bradato.platform.util.cache.Cache;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CacheStatistics {

  /**
   * release subtracts each released cache's maximum size; no method here adds to it.
   */
  protected final AtomicLong capacity = new AtomicLong(0);
  protected final AtomicLong lookups = new AtomicLong(0);
  protected final AtomicLong hits = new AtomicLong(0);
  protected final AtomicLong inserts = new AtomicLong(0);
  protected final AtomicLong autowarmTime = new AtomicLong(0);
  protected final AtomicLong lastAutowarmTime = new AtomicLong(0);
  protected final AtomicInteger autowarmCount = new AtomicInteger(0);

  public SearchCacheStatus status() {
    final SearchCacheStatus status = new SearchCacheStatus();
    status.setCapacity(this.capacity.get());
    status.setLookups(this.lookups.get());
    status.setHits(this.hits.get());
    status.setInserts(this.inserts.get());
    status.setAutowarmTime(this.autowarmTime.get());
    status.setLastAutowarmTime(this.lastAutowarmTime.get());
    status.setAutowarmCount(this.autowarmCount.get());
    return status;
  }

  public long hits() {
    return this.hits.get();
  }

  public void cacheInsert() {
    inserts.incrementAndGet();
  }

  public void cacheLookup() {
    lookups.incrementAndGet();
  }

  public void cacheHit() {
    hits.incrementAndGet();
  }

  public void autowarm(long time) {
    // Example: autowarms of 30 and then 50 leave a total of 80, a count of 2 and a last time of
    // 50.
    autowarmTime.addAndGet(time);
    autowarmCount.incrementAndGet();
    lastAutowarmTime.set(time);
  }

  public void release(Cache cache) {
    // A null cache is ignored.
    if (cache != null) {
      capacity.addAndGet(-cache.getMaxSize());
    }
  }
}
