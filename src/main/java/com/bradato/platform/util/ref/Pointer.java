package com.bradato.platform.util.ref;

/**
 * A pointer to a held object.
 * <p>
 * There are implementations with strong, weak and soft references.  Weak and soft pointers are
 * typically used to hold values which can be easily recomputed.
 * <p>
 * Custom implementations of this abstraction should support both multiple reader and multiple
 * writer threads.
 *
 */
public interface Pointer<T> {
    /**
     * Set the current referent value.  Replaces any previous value.
     * 
     * @param value the value
     */
    void set (T value);
    
    /**
     * Get the current referent value.
     * 
     * @return the value, if one exists
     */
    T get ();
}
