/*
 * Keeps the first or last int value of a group, depending on the FirstMode given, and counts every
 * int it sees. Each int passes through addInteger, and each serialized partial state passes
 * through addState. Both update currentValue only while acceptValue holds, and both always raise
 * the count. flush(FieldCollector, int) emits the kept int only when the count is nonzero, and
 * flush(DataOutput) writes the layout addState consumes.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

final class FirstInteger extends Aggregate {

    private final boolean acceptFirst;
    
    private final boolean acceptNext;
    
    private boolean acceptValue;

    /**
     * A long, although values are ints, so a group can count more than Integer.MAX_VALUE values.
     */
    private long count = 0;
    
    private int currentValue;

    public FirstInteger(FirstMode mode) {
        this.acceptFirst = mode.acceptFirst();
        this.acceptNext = mode.acceptNext();
        this.acceptValue = this.acceptFirst;
    }

    @Override
    public FieldType getType() {
        return FieldType.INTEGER;
    }
    
    @Override
    public void flush(FieldCollector sink, int sinkId) throws IOException {
        if (this.count != 0) {           
            sink.addInteger(sinkId, this.currentValue);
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
            // Written as a fixed four-byte int, which addState reads back with readInt; the value
            // is written only when the count is nonzero, so an empty state is just the count.
            output.writeInt(this.currentValue);
        }
    }

    @Override
    public void addState(DataInput input) throws IOException {
        final long newCount = input.readVLong();
        if (newCount != 0) {
            final int value = input.readInt();
            if (this.acceptValue) {
                this.currentValue = value;
                this.acceptValue = this.acceptNext;
            }
            this.count += newCount;
        }
    }
    
    @Override
    public void addInteger(int index, int value) {
        // Counted before the accept check, so values that are not kept still count toward a
        // nonempty result.
        this.count++;
        if (this.acceptValue) {
            this.currentValue = value;
            this.acceptValue = this.acceptNext;
        }
    }

}
