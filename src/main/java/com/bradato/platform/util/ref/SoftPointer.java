/*
 * Holds one value through a soft reference in an atomic slot, so threads can share it and the
 * collector may drop it when memory runs low.
 */
package com.bradato.platform.util.ref;

import java.lang.ref.SoftReference;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Atomic {@link Pointer} based on {@link SoftReference}s.
 * See caveats there.
 * 
 *
 */
public class SoftPointer<T> implements Pointer<T> {
    private final AtomicReference<SoftReference<T>> ref = new AtomicReference<SoftReference<T>>();
    
    /** {@inheritDoc} */
    @Override
    public T get () {
        SoftReference<T> r = ref.get();
        return (r != null) ? r.get() : null;
    }
    
    /** {@inheritDoc} */
    @Override
    public void set (T value) {
        // Setting null stores no reference at all, so a later get returns null.
        SoftReference<T> newRef = (value != null) ? new SoftReference<T>(value) : null;
        SoftReference<T> oldRef = ref.getAndSet(newRef);
        if (oldRef != null) {
            oldRef.clear(); // release reference
        }
    }
}
