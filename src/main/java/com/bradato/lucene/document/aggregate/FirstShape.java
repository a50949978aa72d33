/*
 * Keeps the first or last shape of a group, as a FirstMode selects, inside a reused ShapeField,
 * while counting every shape offered. addShape sets the held shape directly. addState reads a
 * serialized state through the ShapeField and puts the earlier shape back when the read one is not
 * to be kept. flush(DataOutput) writes the count and, for a nonempty group, the ShapeField's own
 * serialized form; flush(FieldCollector, int) emits the held shape only when the count is nonzero.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.cache.ShapeField;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.geo.Shape;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

final class FirstShape extends Aggregate {

    private final boolean acceptFirst;
    
    private final boolean acceptNext;
    
    private boolean acceptValue;

    private long count = 0;
    
    /**
     * One ShapeField is created per aggregate and reused across groups; reset only clears the
     * shape it holds.
     */
    private ShapeField currentValue = new ShapeField("");

    public FirstShape(FirstMode mode) {
        this.acceptFirst = mode.acceptFirst();
        this.acceptNext = mode.acceptNext();
        this.acceptValue = this.acceptFirst;
    }

    @Override
    public FieldType getType() {
        return FieldType.SHAPE;
    }
    
    @Override
    public void flush(FieldCollector sink, int sinkId) throws IOException {
        if (this.count != 0) {           
            sink.addShape(sinkId, this.currentValue.getValue());
        }
    }

    @Override
    public void reset() {
        this.count = 0;
        this.acceptValue = this.acceptFirst;
        this.currentValue.setValue(null);
    }

    @Override
    public void flush(DataOutput output) throws IOException {
        output.writeVLong(this.count);
        if (this.count != 0) {
            this.currentValue.write(output);
        }
    }

    @Override
    public void addState(DataInput input) throws IOException {
        final long newCount = input.readVLong();
        if (newCount != 0) {
            // read fills currentValue directly, so the shape held before the call is saved here to
            // be restored when the new one must not replace it.
            final Shape previous = this.currentValue.getValue();
            this.currentValue.read(input);
            if (this.acceptValue) {
                this.acceptValue = this.acceptNext;
            } else {
                // Under FIRST, once a shape is kept, each later part is still read to consume its
                // bytes, then discarded by putting the saved shape back.
                this.currentValue.setValue(previous);
            }
            this.count += newCount;
        }
    }
    
    @Override
    public void addShape(int index, Shape value) {
        // Counted before the accept check, so shapes that are not kept still make the group
        // nonempty.
        this.count++;
        if (this.acceptValue) {
            this.currentValue.setValue(value);
            this.acceptValue = this.acceptNext;
        }
    }

}
