/*
 * Keeps the first or last money amount of a group, stored as a long and chosen by a FirstMode,
 * while counting every amount offered. Amounts enter through addMoney, or through addState as
 * serialized partial states read in arrival order. flush(DataOutput) writes the variable-length
 * count, then the amount only if the count is nonzero. flush(FieldCollector, int) hands the kept
 * amount to the sink only for a nonempty group, and reset readies the object for the next group.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

final class FirstMoney extends Aggregate {

    private final boolean acceptFirst;
    
    private final boolean acceptNext;
    
    private boolean acceptValue;

    private long count = 0;
    
    /**
     * Meaningful only while count is nonzero; reset does not clear it.
     */
    private long currentValue;

    public FirstMoney(FirstMode mode) {
        this.acceptFirst = mode.acceptFirst();
        this.acceptNext = mode.acceptNext();
        this.acceptValue = this.acceptFirst;
    }

    @Override
    public FieldType getType() {
        return FieldType.MONEY;
    }
    
    @Override
    public void flush(FieldCollector sink, int sinkId) throws IOException {
        if (this.count != 0) {           
            sink.addMoney(sinkId, this.currentValue);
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
            output.writeLong(this.currentValue);
        }
    }

    @Override
    public void addState(DataInput input) throws IOException {
        final long newCount = input.readVLong();
        if (newCount != 0) {
            // Read only because the count was nonzero, mirroring flush, which writes the amount
            // only in that case.
            final long value = input.readLong();
            if (this.acceptValue) {
                this.currentValue = value;
                this.acceptValue = this.acceptNext;
            }
            this.count += newCount;
        }
    }
    
    @Override
    public void addMoney(int index, long value) {
        // Every amount is counted, but only the first, or under LAST each one in turn, becomes
        // currentValue.
        this.count++;
        if (this.acceptValue) {
            this.currentValue = value;
            this.acceptValue = this.acceptNext;
        }
    }

}
