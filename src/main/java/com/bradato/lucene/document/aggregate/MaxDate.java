/*
 * Keeps the date chosen by a CompareOperator across a group, starting from an extreme sentinel so
 * that the first real date can win the comparison. Dates arrive through addDate or as partial
 * states through addState. flush(DataOutput) writes the count and the kept date whatever the
 * count, and addState reads both unconditionally. The sink receives the date only when the count
 * is nonzero, and reset returns to the sentinel.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

final class MaxDate extends Aggregate {

    private final CompareOperator op;
    /**
     * Long.MIN_VALUE when op.gt is set, otherwise Long.MAX_VALUE.
     */
    private final long initialValue;
    
    private long count = 0;
    
    private long last;

    public MaxDate(CompareOperator op) {
        this.op = op;
        this.initialValue = op.gt ? Long.MIN_VALUE : Long.MAX_VALUE;
        this.last = this.initialValue;
    }

    @Override
    public FieldType getType() {
        return FieldType.DATE;
    }

    @Override
    public void flush(FieldCollector sink, int sinkId) throws IOException {
        if (this.count != 0) {
            sink.addDate(sinkId, this.last);
        }
    }

    @Override
    public void reset() {
        this.count = 0;
        this.last = this.initialValue;
    }

    @Override
    public void flush(DataOutput output) throws IOException {
        output.writeVLong(this.count);
        // Written even for a zero count; an empty part then carries the sentinel, and addState
        // compares it like any date.
        output.writeLong(this.last);
    }

    @Override
    public void addState(DataInput input) throws IOException {
        // Zero counts from empty parts add nothing, but their sentinel date is still read to keep
        // the input aligned.
        this.count += input.readVLong();
        final long part = input.readLong();
        if (this.op.compare(part, this.last)) {
            this.last = part;
        }
    }

    @Override
    public void addDate(int index, long value) {
        this.count++;
        if (this.op.compare(value, this.last)) {
            this.last = value;
        }
    }

}
