/*
 * Holds the first or the last double of a group according to a FirstMode, together with a count of
 * every value offered. addDouble handles single values, and addState merges states that
 * flush(DataOutput) serialized, in the order they are read. flush(FieldCollector, int) passes the
 * kept value on only if the count is nonzero, so an empty group yields no output. Callers reset
 * between groups to restore the starting accept flag.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

final class FirstDouble extends Aggregate {

    private final boolean acceptFirst;
    
    private final boolean acceptNext;
    
    /**
     * Starts true for both modes; the first accepted value sets it to acceptNext, which is false
     * for FIRST and true for LAST.
     */
    private boolean acceptValue;

    private long count = 0;
    
    private double currentValue;

    public FirstDouble(FirstMode mode) {
        this.acceptFirst = mode.acceptFirst();
        this.acceptNext = mode.acceptNext();
        this.acceptValue = this.acceptFirst;
    }

    @Override
    public FieldType getType() {
        return FieldType.DOUBLE;
    }

    @Override
    public void flush(FieldCollector sink, int sinkId) throws IOException {
        if (this.count != 0) {           
            sink.addDouble(sinkId, this.currentValue);
        }
    }

    @Override
    public void reset() {
        this.count = 0;
        this.acceptValue = this.acceptFirst;
    }

    @Override
    public void flush(DataOutput output) throws IOException {
        output.writeVLong(this.count);
        if (this.count != 0) {
            // doubleToLongBits preserves the exact value across the round trip, with any NaN
            // written in canonical form; addState reverses it with longBitsToDouble.
            output.writeLong(Double.doubleToLongBits(this.currentValue));
        }
    }

    @Override
    public void addState(DataInput input) throws IOException {
        final long newCount = input.readVLong();
        if (newCount != 0) {
            final double value = Double.longBitsToDouble(input.readLong());
            if (this.acceptValue) {
                this.currentValue = value;
                this.acceptValue = this.acceptNext;
            }
            // Counts accumulate across parts: merging parts of 2 and 3 values gives a count of 5
            // even under FIRST, where only the first part's value is kept.
            this.count += newCount;
        }
    }
    
    @Override
    public void addDouble(int index, double value) {
        this.count++;
        if (this.acceptValue) {
            this.currentValue = value;
            this.acceptValue = this.acceptNext;
        }
    }

}
