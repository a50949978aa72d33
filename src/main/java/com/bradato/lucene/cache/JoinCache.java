/*
 * Cached join key map between two fields, held behind a soft reference with a reference count so
 * that its fixed byte size is charged to a shared Resources pool only while callers hold it. It
 * starts with one reference and a strong copy. get revives or reuses the map, counts a hit and
 * registers the cache with the caller's tracker. decref drops the strong copy and frees the bytes
 * when the count reaches zero, and explain reports the joined fields, hits and term count.
 */
package com.bradato.lucene.cache;

import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.util.ordinal.JoinKeyMap;
import com.bradato.lucene.util.resources.MemoryTracker;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.lucene.util.resources.SharedResource;
import com.bradato.lucene.util.resources.SharedResourceCollector;

import java.io.Closeable;
import java.lang.ref.SoftReference;
import java.util.concurrent.atomic.AtomicLong;

public final class JoinCache extends SoftReference<JoinKeyMap>
                             implements SharedResource, Closeable {
  private final Resources       core;
  private final long            bytes;
  private final long            terms;
  private final AtomicLong      cacheHits = new AtomicLong(0);
  private final long            loadTime;
  private final FieldDef        primary;
  private final FieldDef        foreign;
  
  private int                   refcount;
  private JoinKeyMap            staticRef;

  public JoinCache(MemoryTracker mem, JoinKeyMap value, long loadTime) {
    super(value);
    this.core      = mem.getResources();
    this.bytes     = mem.getMemoryUsage();
    this.terms     = value.size();
    this.refcount  = 1;
    this.staticRef = value;
    this.loadTime  = loadTime;
    this.primary   = value.getPrimaryField();
    this.foreign   = value.getForeignField();
  }

  public void close() { clear(); }
  
  public Object getKey()   { return this; }
  
  public void collect(SharedResourceCollector collector) {
    collector.collect(this); 
  }

  
  public long getLoadTime() { return loadTime; }
  
  public long getMemoryUsage() { return bytes; }
  
  /**
   * Returns null when the map was collected after all references were released, after refunding
   * the bytes charged for the attempt; the caller then rebuilds it.
   */
  public synchronized JoinKeyMap get(Resources parent) {
    if (refcount == 0) {
      core.allocBytes(bytes);
      JoinKeyMap value = super.get();
      if (value == null) {
        core.freeBytes(bytes);
        return null;
      } else {
        staticRef = value;
      }
    }
    cacheHits.incrementAndGet();
    refcount++;
    parent.track(this);
    return staticRef;
  }

  public QueryExplain explain() {
    QueryExplain explain = new QueryExplain();
    explain.add("cache", "join");
    // This is a reference comparison: a self-join shows one field name, and any other join shows
    // both as primary=foreign.
    if (primary == foreign) {
      explain.add("on", primary.getName());
    } else {
      explain.add("on", primary.getName() + "=" + foreign.getName());
    }
    explain.addCounter("cache-hits", cacheHits.get());
    explain.add("terms", terms);
    return explain;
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
