/*
 * Keeps at most maxSize entries in an access-ordered LinkedHashMap and evicts the least recently
 * used entry when a put pushes the map past that limit. A read/write lock guards the map: get
 * takes the write lock because a lookup in access order reorders entries, while size and
 * autoWarmKeys only read. Atomic counters record lookups, hits, inserts and evictions, so their
 * getters need no lock. autoWarmKeys returns the most recently used fraction of the keys, for
 * re-fetching after clear.
 */
package com.bradato.platform.util.cache;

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
 * This is an LRU = least recently used cache that can be used to store data that may be
 * re-requested in the near future. 
 */
public class LRUCache<K,V> implements Cache<K,V> {
    private final int maxSize;
    private final float autoWarmFactor;
    private final CacheMap cache;
    
    /**
     * Statistics counters, atomic so the getters can read them without taking the lock.
     */
    private AtomicInteger hits = new AtomicInteger(0);
    private AtomicInteger lookups = new AtomicInteger(0);
    private AtomicInteger inserts = new AtomicInteger(0);
    private AtomicInteger removes = new AtomicInteger(0);
    
    private final Lock readLock;
    private final Lock writeLock;

    @SuppressWarnings("serial")
    public LRUCache(int initialSize, int maxSize, float autoWarmFactor) {
        cache = new CacheMap(initialSize);
        this.maxSize = maxSize;
        this.autoWarmFactor = autoWarmFactor;
        ReadWriteLock lock = new ReentrantReadWriteLock();
        readLock = lock.readLock();
        writeLock = lock.writeLock();
    }
    
    @Override
    public void clear() {
        writeLock.lock();
        try {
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
    
    /**
     * @return the number of cache lookups performed
     */
    public int getLookups() {
        return lookups.get();
    }
    
    /**
     * @return the number of cache hits, that is stored entries we found by lookup.
     */
    public int getHits() {
        return hits.get();
    }
    
    /**
     * @return the number of inserts of new cache entries performed on this cache.
     */
    public int getInserts() {
        return inserts.get();
    }
    
    /**
     * @return the number of cache entry removals performed on this cache.
     */
    public int getRemoves() {
        return removes.get();
    }
    
    // internal cache implementation based on LinkedHashMap
    @SuppressWarnings("serial")
    private class CacheMap extends LinkedHashMap<K,V> {

        public CacheMap(int initialCapacity) {
            // Passing true makes iteration follow access order, least recently accessed first,
            // which both eviction and autoWarmKeys rely on.
            super(initialCapacity, 0.75f, true);
        }

        @Override
        protected boolean removeEldestEntry(java.util.Map.Entry<K,V> eldest) {
            // LinkedHashMap calls this after each insertion; with maxSize 2, putting a, b and c
            // gives size 3, so a, the eldest, is evicted and removes becomes 1. At most one entry
            // is dropped per put.
            if (super.size() > maxSize) {
                removes.incrementAndGet();
                return true;
            }
            return false;
        }
    }

    @Override
    public void put(K key, V value) {
        writeLock.lock();
        try {
            // Counted for every put, including one that replaces the value of an existing key.
            inserts.incrementAndGet();
            cache.put(key, value);
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public V get(K key) {
        // The write lock is needed even for a lookup, because get on an access-ordered map moves
        // the entry to the end.
        writeLock.lock();
        try {
            lookups.incrementAndGet();
            V value = cache.get(key);
            // A key stored with a null value counts as a miss, the same as an absent key.
            if (value != null) {
                hits.incrementAndGet();
            }
            return value;
        } finally {
            writeLock.unlock();
        }       
    }
    
    /**
     * @see com.bradato.platform.util.cache.Cache#autoWarmKeys()
     */
    @Override
    public Iterable<K> autoWarmKeys() {
        readLock.lock();
        try {
            int size = cache.size();
            // The cast truncates toward zero: 10 entries with factor 0.3 give 3 keys, but 3
            // entries give 0.9, which becomes 0 and yields the empty list.
            int warm = (int)(size * autoWarmFactor);
            if (warm > 0) {
                List<K> keys = new ArrayList<K>(warm);
                Iterator<K> iter = cache.keySet().iterator();
                // Iteration runs oldest first, so skipping size minus warm keys leaves the most
                // recently used ones; with 10 entries and 3 warm, seven are skipped.
                int skip = size - warm;
                for(int i = 0; i<skip; i++) {
                    iter.next();
                }
                for(int i = 0; i<warm;i++) {
                    keys.add(iter.next());
                }
                return keys;
            } else {
                return Collections.emptyList();
            }
        } finally {
            readLock.unlock();
        }
    }
}
