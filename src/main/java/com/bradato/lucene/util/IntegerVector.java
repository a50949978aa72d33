/*
 * Reads an int per index; set does nothing and memsize reports zero unless overridden.
 */
package com.bradato.lucene.util;

public abstract class IntegerVector {
    public abstract int intValue(int index);

    public void set(int index, int value) {
        // NoOp by default
    }

    public long memsize() {
        return 0;
    }
}
