/*
 * Keeps the BigDecimal chosen by a CompareOperator across a group: the first value is taken as is,
 * and each later one replaces it when op.compareObject(new, kept) returns true. Single values come
 * through addDecimal, and partial states through addState in arrival order. A state is a
 * variable-length count, with the value's string form appended only when the count is positive.
 * flush(FieldCollector, int) emits the kept value only for a nonempty group, and reset clears the
 * count and the value.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

final class MaxDecimal extends Aggregate {

    private final CompareOperator op;
    
    /**
     * Only reported through getScale; kept values are not rescaled here.
     */
    private final int scale;
    
    private long count = 0;
    
    /**
     * Null until the first value arrives, which is why both add paths take the first value without
     * comparing.
     */
    private BigDecimal last;

    public MaxDecimal(CompareOperator op, int scale) {
        this.op = op;
        this.scale = scale;
    }

    @Override
    public FieldType getType() {
        return FieldType.DECIMAL;
    }
    
    @Override
    public int getScale() {
        return this.scale;
    }

    @Override
    public void flush(FieldCollector sink, int sinkId) throws IOException {
        if (this.count != 0) {
            sink.addDecimal(sinkId, this.last);
        }
    }

    @Override
    public void reset() {
        this.count = 0;
        this.last = null;
    }

    @Override
    public void flush(DataOutput output) throws IOException {
        output.writeVLong(this.count);
        if (this.count > 0) {
            // toString output parses back through new BigDecimal(String) in addState to the same
            // value and scale.
            output.writeString(this.last.toString());
        }
    }

    @Override
    public void addState(DataInput input) throws IOException {
        final long newCount = input.readVLong();
        if (newCount > 0) {
            // Parts with a zero count write no value, so nothing is read for them and the kept
            // value is untouched.
            this.count += newCount;
            final BigDecimal part = new BigDecimal(input.readString());
            if (this.last == null || this.op.compareObject(part, this.last)) {
                this.last = part;
            }
        }
    }

    @Override
    public void addDecimal(int index, BigDecimal value) {
        this.count++;
        if (this.last == null || this.op.compareObject(value, this.last)) {
            this.last = value;
        }
    }

}
