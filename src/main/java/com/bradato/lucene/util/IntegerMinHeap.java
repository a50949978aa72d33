package com.bradato.lucene.util;

import com.bradato.lucene.util.resources.Resources;

/**
 * Implements a minimum heap.
 */
public final class IntegerMinHeap extends IntegerHeap {
    /**
     * Constructs a new Heap with specified Capacity. 
     * 
     * @param capacity The capacity of this Heap.
     */
    public IntegerMinHeap(int capacity) {
        super(capacity);
    }

    /**
     * Constructs a new Heap with specified Capacity.
     * 
     * @param malloc  The resource manager used to allocate new internal arrays.
     * @param capacity The capacity of this Heap.
     */
    public IntegerMinHeap(Resources malloc, int capacity) {
        super(malloc, capacity);
    }


    @Override
    public boolean insert(int value) {
        // Sift up: parents larger than value move down until value fits.
        if(size < capacity) {
            int p, c = ++size;
            while((p = (c >>> 1)) > 0 && value < values[p]) {
                values[c] = values[p];
                c = p;
            }
            values[c] = value;
            return true;
        }else if(size > 0 && value >= values[ROOT]) {
            int p = ROOT, c = (p << 1);
            int r = c+1;
            if((r <= size) && (values[r] < values[c])) {
                c = r;
            }

            while((c <= size) && (values[c] < value)) {
                values[p] = values[c];
                p = c;
                c = (p << 1);
                r = c+1;
                if((r <= size) && (values[r] < values[c])) {
                    c = r;
                }
            }
            values[p] = value;
            return true;
        }
        return false;
    }
}
