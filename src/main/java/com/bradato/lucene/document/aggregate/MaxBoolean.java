/*
 * Keeps one boolean chosen across a group by a CompareOperator: a new value replaces the kept one
 * when op.compare(new, kept) returns true. Values come singly through addBoolean, or as serialized
 * partial states through addState. flush(DataOutput) writes the count and the kept boolean
 * whatever the count, so addState can read both unconditionally. flush(FieldCollector, int) emits
 * only for a nonempty group, and reset restores the initial boolean.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.cache.BooleanField;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

final class MaxBoolean extends Aggregate {

    private final CompareOperator op;
    /**
     * False when op.gt is set and true otherwise; both the constructor and reset put it into last,
     * so each group starts from the same value.
     */
    private final boolean initialValue;
    
    private long count = 0;
    
    private boolean last;

    public MaxBoolean(CompareOperator op) {
        this.op = op;
        this.initialValue = !op.gt;
        this.last = this.initialValue;
    }

    @Override
    public FieldType getType() {
        return FieldType.BOOLEAN;
    }

    @Override
    public void flush(FieldCollector sink, int sinkId) throws IOException {
        if (this.count != 0) {
            sink.addBoolean(sinkId, this.last);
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
        // Written even when the count is zero, so the empty-state layout matches what addState
        // reads; an empty part carries the initial value.
        BooleanField.writeBoolean(output, this.last);
    }

    @Override
    public void addState(DataInput input) throws IOException {
        // A part's count is added as read, including zero, and its boolean is then compared like
        // any single value.
        this.count += input.readVLong();
        final boolean part = BooleanField.readBoolean(input);
        if (this.op.compare(part, this.last)) {
            this.last = part;
        }
    }

    @Override
    public void addBoolean(int index, boolean value) {
        this.count++;
        if (this.op.compare(value, this.last)) {
            this.last = value;
        }
    }

}
