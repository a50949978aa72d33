/*
 * Keeps either the first or the last date of a group, as chosen by a FirstMode, while counting
 * every date seen. Dates arrive one by one through addDate, or as serialized partial states
 * through addState. flush(DataOutput) writes a state in the layout addState reads, and
 * flush(FieldCollector, int) emits the kept date only when at least one date was counted. reset
 * restores the starting state so the object can serve the next group.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

final class FirstDate extends Aggregate {

    private final boolean acceptFirst;
    
    private final boolean acceptNext;
    
    /**
     * True while the next date may replace currentValue. It starts as acceptFirst and becomes
     * acceptNext after the first take: with FIRST and dates 5, 7, 9 only 5 is kept, and with LAST
     * each date overwrites, leaving 9.
     */
    private boolean acceptValue;

    private long count = 0;
    
    private long currentValue;

    public FirstDate(FirstMode mode) {
        this.acceptFirst = mode.acceptFirst();
        this.acceptNext = mode.acceptNext();
        this.acceptValue = this.acceptFirst;
    }

    @Override
    public FieldType getType() {
        return FieldType.DATE;
    }
    
    @Override
    public void flush(FieldCollector sink, int sinkId) throws IOException {
        if (this.count != 0) {           
            sink.addDate(sinkId, this.currentValue);
        }
    }

    @Override
    public void reset() {
        // currentValue is left as it is, since nothing reads it until count is nonzero again, and
        // by then a new date has replaced it.
        this.count = 0;
        this.acceptValue = this.acceptFirst;
    }

    @Override
    public void flush(DataOutput output) throws IOException {
        // The count comes first as a variable-length long. The date follows only when the count is
        // nonzero, matching what addState expects.
        output.writeVLong(this.count);
        if (this.count != 0) {
            output.writeLong(this.currentValue);
        }
    }

    @Override
    public void addState(DataInput input) throws IOException {
        final long newCount = input.readVLong();
        if (newCount != 0) {
            final long value = input.readLong();
            if (this.acceptValue) {
                this.currentValue = value;
                this.acceptValue = this.acceptNext;
            }
            this.count += newCount;
        }
    }
    
    @Override
    public void addDate(int index, long value) {
        this.count++;
        if (this.acceptValue) {
            this.currentValue = value;
            this.acceptValue = this.acceptNext;
        }
    }

}
