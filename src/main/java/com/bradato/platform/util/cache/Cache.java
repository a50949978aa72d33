package com.bradato.platform.util.cache;

/**
 * Represents a key/value cache that can be used to store and retrieve
 * data to be reused later.
 * @param <K> the key type
 * @param <V> the value type
 */
public interface Cache<K,V> {
    
    /**
     * Retrieves the value associated with a key, or null
     * if there are no associated values.
     * @param key the key to lookup
     * @return the corresponding value or null if the key has no value.
     */
    V get(K key);
    
    /**
     * Puts the value in the cache.
     * 
     * @param key the key
     * @param value the value
     */
    void put(K key, V value);
    
    /**
     * Returns the number of items in the cache.
     * @return the number of items in the cache
     */
    int size();
    
    /**
     * @return The maximum number of entries that can be stored in this cache.  
     */
    int getMaxSize();
    
    /**
     * Clears all data from the cache.
     */
    void clear();
    
    
    /**
     * Gets the keys of data that would be good to re-fetch after the cache has been cleared 
     * @return a list of keys for items that might need to be prefetched
     */
    Iterable<K> autoWarmKeys();
    
}
