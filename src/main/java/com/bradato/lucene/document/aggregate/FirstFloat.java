/*
 * Tracks the first or the last float of a group as chosen by a FirstMode, while counting each
 * float offered. Values come either singly through addFloat or as merged partial states through
 * addState. The state that flush(DataOutput) writes is a variable-length count, followed by the
 * float only when that count is nonzero. The kept float reaches the FieldCollector only for a
 * nonempty group, and reset prepares the object for the next one.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

final class FirstFloat extends Aggregate {

    private final boolean acceptFirst;
    
    private final boolean acceptNext;
    
    private boolean acceptValue;

    private long count = 0;
    
    /**
     * Meaningful only while count is nonzero; reset leaves the old float here.
     */
    private float currentValue;

    public FirstFloat(FirstMode mode) {
        this.acceptFirst = mode.acceptFirst();
        this.acceptNext = mode.acceptNext();
        this.acceptValue = this.acceptFirst;
    }

    @Override
    public FieldType getType() {
        return FieldType.FLOAT;
    }
    
    @Override
    public void flush(FieldCollector sink, int sinkId) throws IOException {
        if (this.count != 0) {           
            sink.addFloat(sinkId, this.currentValue);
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
            // Written as its 32 raw bits through floatToIntBits, so intBitsToFloat in addState
            // recovers the same float, with any NaN in canonical form.
            output.writeInt(Float.floatToIntBits(this.currentValue));
        }
    }

    @Override
    public void addState(DataInput input) throws IOException {
        final long newCount = input.readVLong();
        if (newCount != 0) {
            final float value = Float.intBitsToFloat(input.readInt());
            // Parts are taken in the order they are read. Under FIRST, a part of 4 values arriving
            // before a part of 2 supplies the result, and the count becomes 6.
            if (this.acceptValue) {
                this.currentValue = value;
                this.acceptValue = this.acceptNext;
            }
            this.count += newCount;
        }
    }
    
    @Override
    public void addFloat(int index, float value) {
        this.count++;
        if (this.acceptValue) {
            this.currentValue = value;
            this.acceptValue = this.acceptNext;
        }
    }

}
