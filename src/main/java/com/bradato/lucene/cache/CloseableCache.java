/*
 * LRU map of closeable values bounded by maxSize. An access-ordered LinkedHashMap evicts and
 * closes the least recently used entry when an insert grows it past maxSize. A read-write lock
 * guards the map, and lookups take the write lock because access order moves entries. Counters
 * record lookups, hits, inserts and evictions. autoWarmKeys returns the most recently used
 * fraction of the keys.
 */
package com.bradato.lucene.cache;

import com.bradato.lucene.util.Closeables;
import com.bradato.platform.util.cache.Cache;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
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
 * An {@link com.bradato.platform.util.cache.Cache} that closes values on eviction.
 *
 * @param <K>
 * @param <V>
 */
public class CloseableCache<K, V extends Closeable> implements Cache<K, V> {

  private final int maxSize;
  private final float autoWarmFactor;

  private final CacheMap cache;
  private AtomicInteger hits = new AtomicInteger(0);
  private AtomicInteger lookups = new AtomicInteger(0);
  private AtomicInteger inserts = new AtomicInteger(0);
  private AtomicInteger removes = new AtomicInteger(0);

  private final Lock readLock;
  private final Lock writeLock;

  public CloseableCache(int initialSize, int maxSize, float autoWarmFactor) {

    this.cache = new CacheMap(initialSize);
    this.maxSize = maxSize;
    this.autoWarmFactor = autoWarmFactor;

    final ReadWriteLock lock = new ReentrantReadWriteLock();
    this.readLock = lock.readLock();
    this.writeLock = lock.writeLock();
  }

  @Override
  public void clear() {
    writeLock.lock();
    try {
      for (V value : (Collection<V>) cache.values()) {
        // Values are closed before the map is emptied, and these removals are not counted in
        // removes.
        Closeables.close(value);
      }
      cache.clear();
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public int size() {
    readLock.lock();
    try {
      return cache.size();
    } finally {
      readLock.unlock();
    }
  }

  @Override
  public int getMaxSize() {
    return maxSize;
  }

  public int getLookups() {
    return lookups.get();
  }

  public int getHits() {
    return hits.get();
  }

  public int getInserts() {
    return inserts.get();
  }

  public int getRemoves() {
    return removes.get();
  }

  @Override
  public void put(K key, V value) {
    writeLock.lock();
    try {
      // Counted for every put, including one that replaces an existing key.
      inserts.incrementAndGet();
      // May trigger removeEldestEntry, which closes the evicted value while the write lock is
      // held.
      cache.put(key, value);
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public V get(K key) {

    // the write lock is needed as lookups reorder the access-ordered map
    writeLock.lock();
    try {

      lookups.incrementAndGet();
      final V value = cache.get(key);

      if (value == null) {
        return null;
      }

      hits.incrementAndGet();
      return value;

    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public Iterable<K> autoWarmKeys() {
    // The read lock is enough here because iterating keySet does not reorder the map.
    readLock.lock();
    try {

      int size = cache.size();
      // Example: 10 entries with factor 0.25 gives 2 keys; a warm count of 0 yields an empty list.
      int warm = (int) (size * autoWarmFactor);

      if (warm > 0) {

        // take the most recently used elements
        final List<K> keys = new ArrayList<K>(warm);
        Iterator<K> iter = cache.keySet().iterator();

        // Access order runs from least to most recently used, so skipping size - warm keys leaves
        // the newest ones.
        for (int skip = size - warm, i = 0; i < skip; i++) {
          iter.next();
        }

        for (int i = 0; i < warm; i++) {
          keys.add(iter.next());
        }

        return keys;
      }

      return Collections.emptyList();
    } finally {
      readLock.unlock();
    }
  }

  /** An LRU cache. */
  private class CacheMap extends LinkedHashMap<K, V> {

    public CacheMap(int initialSize) {
      // true selects access order, which makes the eldest entry the least recently used.
      super(initialSize, 0.75f, true);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {

      // Checked after each insertion, e.g. with maxSize 3 the fourth distinct key evicts and
      // closes the eldest.
      if (super.size() > maxSize) {
        Closeables.close(eldest.getValue());
        removes.incrementAndGet();
        return true;
      }

      return false;
    }
  }
}
