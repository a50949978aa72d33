package com.bradato.platform.util.ref;

/**
 * No-frills {@link Pointer} implementation which just holds a strong reference.
 * 
 *
 */
public class StaticPointer<T> implements Pointer<T> {
    /**
     * volatile makes a value set on one thread visible to later get() calls on other threads. Only
     * this field keeps the value reachable.
     */
    private volatile T reference = null;
    
    /** {@inheritDoc} */
    @Override
    public T get () {
        return reference;
    }
    
    /** {@inheritDoc} */
    @Override
    public void set (T value) {
        reference = value;
    }
}
