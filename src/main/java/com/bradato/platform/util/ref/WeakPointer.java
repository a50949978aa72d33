/*
 * Holds one value through a weak reference in an atomic slot; once no strong reference to the
 * value remains, the collector may clear it and get returns null.
 */
package com.bradato.platform.util.ref;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Atomic {@link Pointer} based on {@link WeakReference}s.
 * See caveats there.
 * 
 *
 */
public class WeakPointer<T> implements Pointer<T> {
    private final AtomicReference<WeakReference<T>> ref = new AtomicReference<WeakReference<T>>();
    
    /** {@inheritDoc} */
    @Override
    public T get () {
        WeakReference<T> r = ref.get();
        return (r != null) ? r.get() : null;
    }
    
    /** {@inheritDoc} */
    @Override
    public void set (T value) {
        WeakReference<T> newRef = (value != null) ? new WeakReference<T>(value) : null;
        // getAndSet hands the replaced reference to this caller alone, so each old reference is
        // cleared once.
        WeakReference<T> oldRef = ref.getAndSet(newRef);
        if (oldRef != null) {
            oldRef.clear(); // release reference
        }
    }
}
