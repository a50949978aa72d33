/*
 * Keeps the BytesRef chosen by a CompareOperator across a group: the first value is taken
 * outright, and each later one replaces it when op.compareObject(new, kept) returns true. Single
 * values come through addBinary, and partial states through addState. A state is a variable-length
 * count, then the length and the bytes only when the count is positive. flush(FieldCollector, int)
 * emits the kept bytes only for a nonempty group, and reset clears both count and value.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.BytesRef;

final class MaxBytes extends Aggregate {

    private final CompareOperator op;
    
    private long count = 0;
    
    /**
     * Null means no value has been seen yet, which is why the comparisons take the first value
     * without calling op.
     */
    private BytesRef last = null;

    public MaxBytes(CompareOperator op) {
        this.op = op;
    }

    @Override
    public FieldType getType() {
        return FieldType.BINARY;
    }

    @Override
    public void flush(FieldCollector sink, int sinkId) throws IOException {
        if (this.count != 0) {
            sink.addBinary(sinkId, this.last);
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
            // Only the slice from offset for length bytes is written, preceded by its length, so
            // addState can size its buffer exactly.
            output.writeVInt(this.last.length);
            output.writeBytes(this.last.bytes, this.last.offset, this.last.length);
        }
    }

    @Override
    public void addState(DataInput input) throws IOException {
        final long inputCount = input.readVLong();
        if (inputCount > 0) {
            this.count += inputCount;
            final int length = input.readVInt();
            // The constructor sets capacity, not length, so length is set explicitly before the
            // bytes are read into positions 0 to length.
            final BytesRef part = new BytesRef(length);
            part.length = length;
            input.readBytes(part.bytes, 0, length);
            if (this.last == null || this.op.compareObject(part, this.last)) {
                this.last = part;
            }
        }
    }

    @Override
    public void addBinary(int index, BytesRef value) {
        this.count++;
        if (this.last == null || this.op.compareObject(value, this.last)) {
            // A deep copy keeps the bytes unchanged even if the caller later changes the buffer
            // behind value.
            this.last = BytesRef.deepCopyOf(value);
        }
    }

}
