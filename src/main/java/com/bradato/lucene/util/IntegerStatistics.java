/*
 * Abstract sink for long values that reports their count and mean; save and add(DataInput) throw
 * UnsupportedOperationException unless a subclass overrides them.
 */
package com.bradato.lucene.util;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

public abstract class IntegerStatistics {
    public abstract void add(long value);
    
    public void save(DataOutput output) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Reads a state written by save and folds it into this one.
     */
    public void add(DataInput input) throws IOException {
        throw new UnsupportedOperationException();
    }
    

    public abstract long count();
    
    public abstract long mean();
    
    public abstract void clear();
}
