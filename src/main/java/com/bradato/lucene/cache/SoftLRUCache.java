/*
 * Bounded LRU map of soft references, guarded by a read-write lock. Entries sit in a LinkedHashMap
 * kept in access order. Once an insertion pushes the size past maxSize, the least recently
 * accessed entry is evicted, its reference cleared and a remove counted. A value whose soft
 * reference was cleared reads as a miss but keeps its entry until eviction or clear. autoWarmKeys
 * returns the most recently used fraction of the keys, set by autoWarmFactor.
 */
package com.bradato.lucene.cache;

import com.bradato.platform.util.cache.Cache;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A simple cache that handles LRU eviction and uses SoftReference to manage instances.
 *
 * @param <K> key
 * @param <V> value
 */
public class SoftLRUCache<K, V> implements Cache<K, V> {

  private final int maxSize;
  /**
   * The share of current entries that autoWarmKeys returns.
   */
  private final float autoWarmFactor;
  private final CacheMap cache;
  private AtomicInteger hits = new AtomicInteger(0);
  private AtomicInteger lookups = new AtomicInteger(0);
  private AtomicInteger inserts = new AtomicInteger(0);
  private AtomicInteger removes = new AtomicInteger(0);
  private final Lock readLock;
  private final Lock writeLock;

  public SoftLRUCache(int initialSize, int maxSize, float autoWarmFactor) {
    super();
    this.cache = new CacheMap(initialSize);
    this.maxSize = maxSize;
    this.autoWarmFactor = autoWarmFactor;
    ReadWriteLock lock = new ReentrantReadWriteLock();
    this.readLock = lock.readLock();
    this.writeLock = lock.writeLock();
  }
  
  @Override
  public void clear() {
    writeLock.lock();
    try {
      // Each reference is cleared before the map empties, so values already handed out are
      // unaffected but no lookup can reach them.
      for(SoftReference<V> value : this.cache.values()) value.clear();
      this.cache.clear();
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public int size() {
    readLock.lock();
    try {
      return this.cache.size();
    } finally {
      readLock.unlock();
    }
  }

  @Override
  public int getMaxSize() {
    return this.maxSize;
  }

  public int getLookups() { return this.lookups.get(); }
  
  public int getHits() {
    return this.hits.get();
  }

  public int getInserts() {
    return this.inserts.get();
  }

  public int getRemoves() { return this.removes.get(); }
  
  @Override
  public void put(K key, V value) {
    writeLock.lock();
    try {
      this.inserts.incrementAndGet();
      // Replacing an existing key counts as an insert but does not grow the map, so no eviction
      // follows.
      this.cache.put(key, new SoftReference<V>(value));
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public V get(K key) {
    // the map is access-ordered, so a lookup reorders it and needs the write lock
    writeLock.lock();
    try {
      this.lookups.incrementAndGet();
      SoftReference<V> ref = this.cache.get(key);
      if(ref == null) return null;
      V value = ref.get();
      // A reclaimed value counts as a lookup but not a hit, and its stale entry stays in the map.
      if(value == null) return null;
      this.hits.incrementAndGet();
      return value;
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public Iterable<K> autoWarmKeys() {
    readLock.lock();
    try {
      int size = this.cache.size();
      // Example: 10 entries with factor 0.25 give warm = 2 and skip = 8, so the last two keys in
      // access order, the most recently used, are returned. Any result below one returns an empty
      // list.
      int warm = (int)(size * this.autoWarmFactor);
      if(warm > 0) {
        List<K> keys = new ArrayList<K>(warm);
        Iterator<K> iter = this.cache.keySet().iterator();
        int skip = size - warm;
        for(int i = 0; i < skip; i++) iter.next();
        for(int i = 0; i < warm; i++) keys.add(iter.next());
        return keys;
      }
      return Collections.emptyList();
    } finally {
      readLock.unlock();
    }
  }
  
  private class CacheMap extends LinkedHashMap<K, SoftReference<V>> {

    public CacheMap(int initialSize) {
      // The third argument selects access order, which makes the map's eldest entry the least
      // recently used one.
      super(initialSize, 0.75f, true);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, SoftReference<V>> eldest) {
      // Runs after each insertion. With maxSize 3, the fourth distinct put evicts the eldest entry
      // and counts one remove.
      if(super.size() > SoftLRUCache.this.maxSize) {
        eldest.getValue().clear();
        SoftLRUCache.this.removes.incrementAndGet();
        return true;
      } else {
        return false;
      }
    }

  }

}
