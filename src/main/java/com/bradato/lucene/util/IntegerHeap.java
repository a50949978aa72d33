package com.bradato.lucene.util;

import com.bradato.lucene.util.resources.DummyResources;
import com.bradato.lucene.util.resources.Resources;

/**
 * Implements an OO Binary Heap structure using an integer array. Subclasses
 * provide MIN-HEAP or MAX-HEAP ordering.
 */
public abstract class IntegerHeap {
    /**
     * The heap is 1-based: the children of p are 2p and 2p+1, and the parent of c is c >>> 1. Slot
     * 0 is never used.
     */
    protected static final int ROOT = 1;
    protected static final int LEFT_CHILD = 2;
    protected static final int RIGHT_CHILD = 3;


    protected final int[] values;
    protected final int capacity;
    protected int size = 0;


    /**
     * Constructs a new Heap with specified Capacity.
     * 
     * @param capacity The capacity of this Heap.
     */
    protected IntegerHeap(int capacity) {
        this(DummyResources.get(), capacity);
    }

    /**
     * Constructs a new Heap with specified Capacity.
     * 
     * @param malloc  The resource manager used to allocate new internal arrays.
     * @param capacity The capacity of this Heap.
     */
    protected IntegerHeap(Resources malloc, int capacity) {
        this.capacity = capacity;
        // One extra slot because of the 1-based layout. A capacity below 1 still gets an array,
        // but insert never stores into it.
        this.values = malloc.newIntArray(capacity < 1 ? 2 : capacity+1);
    }


    /**
     * Adds a value to this Heap.
     * 
     * @param value The value to add.
     * @return true if the value was stored in this Heap.
     */
    public abstract boolean insert(int value);

    /**
     * Returns the current number of elements stored in this Heap.
     * 
     * @return A non-negative number.
     */
    public final int size() {
        return size;
    }

    /**
     * Returns the value with top priority from this Heap. Note that this call
     * is non-destructive.
     */
    public final int top() {
        // Meaningful only while size > 0. On an empty heap it returns whatever is left in slot 1.
        return values[ROOT];
    }

    /**
     * Clears the contents of this Heap.
     */
    public final void clear() {
        // Only the counter is reset; the old values stay in the array and are overwritten by later
        // inserts.
        size = 0;
    }
}
