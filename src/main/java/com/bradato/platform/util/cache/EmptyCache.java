package com.bradato.platform.util.cache;

import java.util.Collections;

/**
 * A cache that never stores anything
 */
public final class EmptyCache<K,V> implements Cache<K,V> {

    //we can use the same instance for all generic combinations.
    private final static Cache EMPTY_CACHE = new EmptyCache();
    
    /**
     * The single shared instance is the only one, so callers get it through getInstance.
     */
    private EmptyCache() {
    }
    
    /* (non-Javadoc)
     * @see com.bradato.platform.util.cache.Cache#clear()
     */
    @Override
    public void clear() {
    }

    /* (non-Javadoc)
     * @see com.bradato.platform.util.cache.Cache#get(java.lang.Object)
     */
    @Override
    public V get(K key) {
        // Every lookup misses, since put never stores anything.
        return null;
    }

    /* (non-Javadoc)
     * @see com.bradato.platform.util.cache.Cache#put(java.lang.Object, java.lang.Object)
     */
    @Override
    public void put(K key, V value) {
    }

    /* (non-Javadoc)
     * @see com.bradato.platform.util.cache.Cache#getMaxSize()
     */
    @Override
    public int getMaxSize() {
        // Zero capacity matches the fact that nothing is ever kept.
        return 0;
    }

    /* (non-Javadoc)
     * @see com.bradato.platform.util.cache.Cache#size()
     */
    @Override
    public int size() {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.bradato.platform.util.cache.Cache#autoWarmKeys()
     */
    @Override
    public Iterable<K> autoWarmKeys() {
        return Collections.emptyList();
    }
    
    
    @SuppressWarnings("unchecked")
    public static <K,V> Cache<K,V> getInstance() {
        // The raw shared instance is returned for any K and V; this is sound because no value of K
        // or V is ever stored or returned.
        return EMPTY_CACHE;
    }
}
