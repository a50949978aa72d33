package com.bradato.platform.util.ref;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements a simple reference counting scheme where the counting is done atomically
 * such that {@link #incref()} and {@link #decref()} can be safely called by parallel threads.
 * Note that this does nothing for you if you try to incref() an object whose refcount is already
 * zero, and it does nothing to ensure atomicity of multiple references operations.
 * 
 *
 */
public abstract class ReferenceCounted {
    /** The actual refcount, starts at 1. */
    private final AtomicInteger refcount = new AtomicInteger(1);
    
    /**
     * Returns the number of outstanding references to this object.  Note that this may change at any time due to
     * a thread interleaving.
     * 
     * @return The number of outstanding references to this object.
     */
    public int getReferenceCount () {
        return refcount.get();
    }
    
    /** 
     * When you want to share a strong reference to this object, call this method to increase the refcount.  If 
     * this object was already closed, then this is too late and will not help.
     * @return The new reference count.
     */
    public int incref() {
        // Nothing stops this from raising a count that is already 0. The object stays closed while
        // reporting a count of 1, and a later decref calls close() a second time.
        return refcount.incrementAndGet();
    }
    
    /**
     * Decrement the reference count by 1.  When the refcount falls below 1, the object is close()d.
     * @return The new reference count.
     */
    public int decref() {
        int count = refcount.decrementAndGet();
        // Tests count < 1 rather than == 0, so every extra decref past zero calls close() again.
        // Implementations must tolerate repeated calls or callers must balance their calls.
        if (count < 1) {
            close();
        }
        return count;
    }
    
    /**
     * Releases the resources owned by this object; called when the refcount falls below 1.
     */
    protected abstract void close();
    
    /**
     * A static, null-safe {@link #incref()} method.
     * @param object The object,  or null.
     */
    public static void incref (ReferenceCounted object) {
        if (object != null) {
            object.incref();
        }
    }
    
    /**
     * A static, null-safe {@link #decref()} method.
     * @param object The object,  or null.
     */
    public static void decref (ReferenceCounted object) {
        if (object != null) {
            object.decref();
        }
    }
}
