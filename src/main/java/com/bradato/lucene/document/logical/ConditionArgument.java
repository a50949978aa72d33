/*
 * Computes condition(c, t, f): it collects the condition's boolean values and, on flush, passes on
 * the buffered values of either the true branch or the false branch. conditionState ORs every
 * boolean received, so one true value anywhere selects the true branch, which is the set-wise
 * reading. The constructor makes this object the parent of c at index 0, so c's results arrive
 * through addBoolean. tb and fb are buffers made from t and f. Both sinks list this object after
 * the three child sinks, and saveState and addState walk the children and buffers in one fixed
 * order.
 */
package com.bradato.lucene.document.logical;

import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.buffer.FieldBuffers;
import com.bradato.lucene.document.cache.BooleanField;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.Flushable;
import com.bradato.lucene.util.Flushables;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

// condition(a > b, x, y)  -- single value or set-wise condition.
public final class ConditionArgument extends FieldArgument implements Flushable {
    private final FieldArgument c;
    private final FieldArgument t;
    private final FieldArgument f;
    private final FieldBuffer tb;
    private final FieldBuffer fb;
    /**
     * OR of every condition value since the last flush, reset or saveState; false until a true
     * value arrives.
     */
    private boolean conditionState = false;

    public ConditionArgument(FieldArgument c, FieldArgument t, FieldArgument f) {
        this.c = c;
        this.t = t;
        this.f = f;
        this.tb = FieldBuffers.buffer(t);
        this.fb = FieldBuffers.buffer(f);
        this.c.setParent(this, 0);
    }

    @Override
    public FieldType getType() {
        // Type and scale come from the true branch only, even though flush may emit the false
        // branch.
        return t.getType();
    }

    @Override
    public int getScale() {
        return t.getScale();
    }

    @Override
    public final boolean isScalar() {
        return c.isScalar() && t.isScalar() && f.isScalar();
    }

    @SuppressWarnings("resource")
    @Override
    public final Flushable scalarSink() {
        // When every part is scalar, this object is flushed with the scalar sink and aggregateSink
        // returns null. Otherwise it is flushed with the aggregate sink.
        if (isScalar()) {
            return Flushables.valueOf(
                c.scalarSink(),
                t.scalarSink(),
                f.scalarSink(),
                this);
        } else {
            return Flushables.valueOf(
                c.scalarSink(),
                t.scalarSink(),
                f.scalarSink());
        }
    }

    @SuppressWarnings("resource")
    @Override
    public final Flushable aggregateSink() {
        if (isScalar()) {
            return null;
        } else {
            return Flushables.valueOf(
                c.aggregateSink(),
                t.aggregateSink(),
                f.aggregateSink(),
                this);
        }
    }

    @Override
    public void addBoolean(int i, boolean value) throws IOException {
        // Once true, the state stays true whatever later values arrive, until flush or reset
        // clears it.
        conditionState = conditionState || value;
    }

    @Override
    public void flush() throws IOException {
        // Both buffers are reset after either branch is emitted, so the unused branch's values do
        // not leak into the next group.
        if (conditionState) {
            tb.flush(sink, sinkId);
        } else {
            fb.flush(sink, sinkId);
        }
        tb.reset();
        fb.reset();
        conditionState = false;
    }

    @Override
    public void saveState(DataOutput output) throws IOException {
        // The write order is c, t, tb, f, fb, then the flag, and addState reads in exactly this
        // order; changing one requires changing the other.
        c.saveState(output);
        t.saveState(output);
        tb.flush(output);
        f.saveState(output);
        fb.flush(output);
        BooleanField.writeBoolean(output, conditionState);
        conditionState = false;
    }

    @Override
    public void addState(DataInput input) throws IOException {
        c.addState(input);
        t.addState(input);
        tb.addState(input);
        f.addState(input);
        fb.addState(input);
        // The restored flag is ORed into the current state instead of replacing it, so partial
        // states merge.
        addBoolean(0, BooleanField.readBoolean(input));
    }

    @Override
    public void reset() {
        c.reset();
        t.reset();
        tb.reset();
        f.reset();
        fb.reset();
        conditionState = false;
    }
}
