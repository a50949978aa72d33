/*
 * Binary min-heap of objects ordered by the subclass's lessThan and stored 1-based in values, so
 * the node at i has children 2i and 2i+1 and slot 0 stays unused. top is the least element. insert
 * acts as a bounded queue: below capacity it adds, and at capacity it keeps only values not less
 * than the top, returning whichever one fell out. replaceTop and the two pushDown methods let a
 * caller change the root and restore order without a pop followed by an add.
 */
package com.bradato.lucene.util;

import com.bradato.lucene.util.resources.Resources;

public abstract class PriorityQueue<T> {
    private static final int ROOT        = 1;
    private static final int LEFT_CHILD  = 2;
    private static final int RIGHT_CHILD = 3;

    private final T[] values;
    private final int capacity;
    private int size = 0;

    @SuppressWarnings("unchecked")
    public PriorityQueue(Resources malloc, int capacity) {
        this.capacity = capacity;
        // Allocates capacity+1 slots for 1-based indexing; a capacity under 1 still gets 2 slots,
        // so ROOT is a valid index.
        values = (T[]) malloc.newArray(Object.class, (capacity < 1) ? 2 : capacity + 1);
    }

    @SuppressWarnings("unchecked")
    public PriorityQueue(int capacity) {
        this.capacity = capacity;
        values = (T[]) new Object[(capacity < 1) ? 2 : capacity + 1];
    }
    
    public final int size() {
        return size;
    }

    public final T top() {
        return values[ROOT];
    }

    /**
     * Removes the root and sifts the last element down from it. The bounds use child < size
     * because slot size holds the element being moved. Example with ints [3,5,4]: 3 is returned, 4
     * is compared with 5 and stays at the root, leaving [4,5]. An empty queue returns null.
     */
    public final T pop() {
        if(size > 1) {
            T top = values[ROOT];
            T value = values[size];
            values[size] = null;

            int parent = ROOT;
            int child = parent << 1;
            int right = child + 1;
            if((right < size) && lessThan(values[right], values[child])) {
                child = right;
            }
            while((child < size) && lessThan(values[child], value)) {
                values[parent] = values[child];
                parent = child;
                child = parent << 1;
                right = child + 1;
                if((right < size) && lessThan(values[right], values[child])) {
                    child = right;
                }
            }
            values[parent] = value;
            size--;
            return top;
        } else if(size == 1) {
            T top = values[ROOT];
            values[ROOT] = null;
            size = 0;
            return top;
        }
        return null;
    }

    /**
     * When the queue is empty or newTop is less than the root, newTop is returned and nothing is
     * stored. Otherwise newTop becomes the root, pushDown restores order, and the old root is
     * returned.
     */
    public final T replaceTop(T newTop) {
        if(size == 0) {
            return newTop;
        } else if(lessThan(newTop, values[ROOT])) {
            return newTop;
        }
        T oldTop = values[ROOT];
        values[ROOT] = newTop;
        pushDown();
        return oldTop;
    }

    /**
     * Returns null when the value was added, the evicted root when a full queue took the value, or
     * the value itself when it was turned away. At capacity the value replaces the root by sifting
     * down from it; a value equal to the root is admitted.
     */
    public T insert(T value) {
        if(size < capacity) {
            fastAdd(value);
            return null;
        } else if(size > 0 && !lessThan(value, values[ROOT])) {
            T overflow = values[ROOT];

            int parent = ROOT;
            int child = parent << 1;
            int right = child + 1;
            if((right <= size) && lessThan(values[right], values[child])) {
                child = right;
            }
            while((child <= size) && lessThan(values[child], value)) {
                values[parent] = values[child];
                parent = child;
                child = parent << 1;
                right = child + 1;
                if((right <= size) && lessThan(values[right], values[child])) {
                    child = right;
                }
            }
            values[parent] = value;
            return overflow;
        } else {
            return value;
        }
    }

    /**
     * Sifts value up from the new last slot by moving greater parents down. It does not check
     * capacity, so callers keep size below it.
     */
    public final void fastAdd(T value) {
        int child = ++size;
        for(int parent = child >>> 1; parent > 0; parent >>>= 1) {
            if(lessThan(value, values[parent])) {
                values[child] = values[parent];
                child = parent;
            } else break;
        }
        values[child] = value;
    }

    /**
     * Restores order after the caller changed the root object in place, sifting it down and
     * returning the new root; with fewer than two elements it returns at once. LEFT_CHILD < size
     * means both children exist.
     */
    public final T pushDown() {
        T value = values[ROOT];
        T childValue;
        int child;
        if(LEFT_CHILD < size) {
            childValue = values[LEFT_CHILD];
            T rightValue = values[RIGHT_CHILD];
            if(lessThan(rightValue, childValue)) {
                child = RIGHT_CHILD;
                childValue = rightValue;
            } else {
                child = LEFT_CHILD;
            }
        } else if(LEFT_CHILD == size) {
            child = LEFT_CHILD;
            childValue = values[LEFT_CHILD];
        } else {
            return value;
        }
        int parent = ROOT;
        while(lessThan(childValue, value)) {
            values[parent] = childValue;
            parent = child;
            child = parent << 1;
            int right = child + 1;
            if(child < size) {
                childValue = values[child];
                T rightValue = values[right];
                if(lessThan(rightValue, childValue)) {
                    child = right;
                    childValue = rightValue;
                }
            } else if(child == size) {
                childValue = values[child];
            } else break;
        }
        values[parent] = value;
        return values[ROOT];
    }

    /**
     * Sifts the given value down from the root, overwriting whatever was there, and returns the
     * new root.
     */
    public final T pushDown(T value) {
        int parent = ROOT;
        int child = LEFT_CHILD;
        int right = RIGHT_CHILD;
        if((right <= size) && lessThan(values[right], values[child])) {
            child = right;
        }
        while((child <= size) && lessThan(values[child], value)) {
            values[parent] = values[child];
            parent = child;
            child = parent << 1;
            right = child + 1;
            if((right <= size) && lessThan(values[right], values[child])) {
                child = right;
            }
        }
        values[parent] = value;
        return values[ROOT];
    }

    protected abstract boolean lessThan(T a, T b);
}
