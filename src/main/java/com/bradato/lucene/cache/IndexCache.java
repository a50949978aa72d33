/*
 * Reference-counted, lazily loaded cache of one value whose memory is charged to a shared
 * Resources pool only while the value is strongly held. get loads through the subclass's load,
 * passing this cache as the allocator, and each get adds a reference and registers the cache with
 * the caller's tracker, while decref releases one. At zero references the value moves to a soft
 * reference and its bytes leave the pool. The next get or incref recharges them and revives the
 * value, and get reloads it if the collector cleared it. Static caches load in initialize and keep
 * self-held references until release.
 */
package com.bradato.lucene.cache;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.schema.CacheUtils;
import com.bradato.lucene.schema.FieldStatistics;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.lucene.util.resources.SharedResource;
import com.bradato.lucene.util.resources.SharedResourceCollector;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.index.LeafReader;

public abstract class IndexCache<V> extends Resources implements SharedResource {
  protected static final BradatoLogger log  = 
      BradatoLogger.getLogger(IndexCache.class);
  
  private static final AtomicLong      LEAKS = new AtomicLong(0);
  
  private final boolean                staticCache;
  
  private int                          refcount   = 0;
  /**
   * Counts the self-held references taken by initialize, which release drops before checking for
   * leaks.
   */
  private final AtomicInteger          initRefs   = new AtomicInteger(0);
  private AtomicLong                   memUsage   = new AtomicLong(0);
  private AtomicLong                   loadTime   = new AtomicLong(0);
  private SoftReference<V>             softRef    = null;
  private V                            staticRef  = null;
  
  private final Resources              core;
  protected final FieldStatistics      stats;

  public IndexCache(Resources core, FieldStatistics stats, boolean staticCache) {
    this.core        = core;
    this.stats       = stats;
    this.staticCache = staticCache;
  }
  
  /**
   * Only static caches load eagerly; passing this cache as its own tracker keeps the count above
   * zero, so the value stays strongly held until release.
   */
  public final void initialize(LeafReader source) 
      throws BradatoIOException {
    if (staticCache) {
      get(this, source);
      initRefs.incrementAndGet();
    }
  }

  public void collect(SharedResourceCollector collector) { 
    collector.collect(this); 
  }

  public final long getLoadTime()    { return loadTime.get(); }
  public final long getMemoryUsage() { return memUsage.get(); }
  
  public final void freeBytes(long amount) {
    if (amount > 0) {
      core.freeBytes(amount);
      memUsage.addAndGet(-amount);
      CacheUtils.freeBytes(stats, amount);
    }
  }

  public final void allocBytes(long amount) {
    if (amount > 0) {
      core.allocBytes(amount);
      memUsage.addAndGet(amount);
      CacheUtils.allocBytes(stats, amount);
    }
  }

  public abstract String getName();

  public final String getKey() {
    return getName();
  }
  
  public final String toString() {
    QueryExplain explain = explain();
    explain.addMemoryUsage("mem-usage", getMemoryUsage());
    explain.addTimeMillis ("load-time", getLoadTime());
    return explain.toString();
  }
  
  protected abstract V    load     (Resources malloc, LeafReader reader) 
      throws IOException;
  
  protected abstract String toString(LeafReader source);
  
  public final boolean incref() {
    synchronized(this) {
      // Unlike get, this never loads: it returns false when no value is available either strongly
      // or softly, so the caller needs get with a reader instead.
      if (refcount == 0) {
        long mem = memUsage.get();
        if (softRef != null) {
          core.allocBytes(mem);
          this.staticRef = softRef.get();
          softRef = null;
        }
        if (staticRef == null) {
          freeBytes(mem);
          return false;
        }
      }
      refcount++;
      return true;
    }
  }
  
  protected synchronized void abort() {
    staticRef = null;
    freeBytes(memUsage.get());
  }
  
  public V get(Resources parent, LeafReader source)
      throws BradatoIOException {
    V value = null;
    synchronized(this) {
      if (refcount == 0) {
        long mem = memUsage.get();
        if (softRef != null) {
          core.allocBytes(mem);
          staticRef = softRef.get();
          softRef   = null;
        }
        // This is either first use or the soft value was collected: freeBytes drops the stale
        // charge from the pool, memUsage and the statistics, so memUsage restarts at zero before
        // load.
        if (staticRef == null) {
          freeBytes(mem);
          try {
            log.debug("Loading cache: name=%s, %s",
                getName(), toString(source));
            long startTime = System.nanoTime();
            staticRef = load(this, source);
            long totalTime = LuceneUtils.nanosToMillis(System.nanoTime() - startTime);
            loadTime.set(totalTime);
            this.handleCacheLoad(staticRef, totalTime);
          }catch (Throwable e) {
            abort();
            throw new BradatoIOException(SearchEngineError.FIELD_CACHE_ERROR, e,
                "Failed to load Field Cache %s: %s", getName(), e);
          }
        }
      }
      track(parent);
      value = staticRef;
    }
    handleCacheRequest();
    return value;
  }

  protected final void track(Resources parent) {
    synchronized(this) {
      refcount++;
      parent.track(this);
    }
  }
  
  /**
   * At zero references the value is kept only softly; memUsage is left unchanged so a later
   * revival can recharge the same amount.
   */
  public final synchronized void decref() {
    refcount--;
    if (refcount == 0) {
      this.softRef   = new SoftReference<V>(staticRef);
      this.staticRef = null;
      core.freeBytes(memUsage.get());
    }
  }

  protected abstract void handleCacheLoad(V value, long LoadTime);

  protected void     handleCacheRequest() { }

  public final void release() {
    synchronized(this) {
      long mem   = memUsage.get();
      staticRef  = null;
      if (softRef != null) {
        softRef.clear();
        softRef = null;
      }
      // This drops one reference per initialize call; for example, two static loads leave initRefs
      // at 2, the loop runs twice, and initRefs ends at -1.
      while (initRefs.decrementAndGet() > -1) {
        if (--refcount == 0) {
          core.freeBytes(mem);
        }
      }
      // A nonzero count here means some tracker still holds a reference; the cache is counted in
      // LEAKS and its memory statistics are left in place.
      if (refcount == 0) {
        CacheUtils.freeBytes(stats, memUsage.get());
        memUsage.set(0);
      } else {
        LEAKS.incrementAndGet();
        log.warn(SearchEngineError.FIELD_CACHE_ERROR,
            "Failed to clear cache: %s (refcount=%d)",
            getName(), refcount);
      }
    }
  }
  
  public static void resetLeakedCaches() {
    LEAKS.set(0);
  }
  
  public static long getLeakedCaches() {
    return LEAKS.get();
  }
  
  protected static String cachePolicy(boolean cacheStatic) {
    return cacheStatic ? "static" : "soft";
  }
}
