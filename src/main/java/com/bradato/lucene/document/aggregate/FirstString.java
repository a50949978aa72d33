/*
 * Keeps the first or last string of a group, chosen by a FirstMode, and counts every string
 * offered, kept or not. addString takes single values, and addState merges partial states produced
 * by flush(DataOutput), in the order they are read. A state is a variable-length count, followed
 * by the string only when that count is nonzero. flush(FieldCollector, int) emits the kept string
 * only for a nonempty group, and reset clears the count, the string and the accept flag.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

final class FirstString extends Aggregate {

    private final boolean acceptFirst;
    
    private final boolean acceptNext;
    
    private boolean acceptValue;

    private long count = 0;
    
    /**
     * Null until a string is taken; flush guards on count, not on null.
     */
    private String currentValue = null;

    public FirstString(FirstMode mode) {
        this.acceptFirst = mode.acceptFirst();
        this.acceptNext = mode.acceptNext();
        this.acceptValue = this.acceptFirst;
    }

    @Override
    public FieldType getType() {
        return FieldType.STRING;
    }

    @Override
    public void flush(FieldCollector sink, int sinkId) throws IOException {
        if (this.count != 0) {
            sink.addString(sinkId, this.currentValue);
        }
    }

    @Override
    public void reset() {
        this.count = 0;
        this.acceptValue = this.acceptFirst;
        this.currentValue = null;
    }

    @Override
    public void flush(DataOutput output) throws IOException {
        output.writeVLong(this.count);
        if (this.count != 0) {
            output.writeString(this.currentValue);
        }
    }

    @Override
    public void addState(DataInput input) throws IOException {
        final long newCount = input.readVLong();
        if (newCount != 0) {
            // Read whenever the count is nonzero, even if it is not kept, so the input moves past
            // this state.
            final String value = input.readString();
            if (this.acceptValue) {
                this.currentValue = value;
                this.acceptValue = this.acceptNext;
            }
            this.count += newCount;
        }
    }
    
    @Override
    public void addString(int index, CharSequence value) {
        this.count++;
        if (this.acceptValue) {
            // toString gives a String value of its own, so the kept string does not depend on the
            // CharSequence passed in.
            this.currentValue = value.toString();
            this.acceptValue = this.acceptNext;
        }
    }

}
