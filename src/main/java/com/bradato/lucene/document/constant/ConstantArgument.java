/*
 * Adapts a single ConstantValue into a FieldArgument, so a constant can stand wherever an
 * expression argument is expected. Type, date resolution and scale queries are forwarded to the
 * wrapped value. The argument always reports itself as scalar and exposes no scalar or aggregate
 * sink. Saving state and reset are handed to the value, and cast builds a new argument only when
 * the value's own cast yields a different object.
 */
package com.bradato.lucene.document.constant;

import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.Flushable;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * Field argument that wraps a constant value.
 */
public class ConstantArgument extends FieldArgument {
    /**
     * The wrapped constant, fixed at construction. An argument returned by cast shares it when no
     * conversion happens.
     */
    private final ConstantValue value;

    /**
     * With no value given, the argument wraps a NullValue.
     */
    public ConstantArgument() {
        this(new NullValue());
    }

    public ConstantArgument(ConstantValue value) {
        this.value = value;
    }

    public ConstantValue getValue() {
        return value;
    }

    @Override
    public FieldType getType() {
        return value.getType();
    }

    @Override
    public TimeResolution getDateResolution() {
        return value.getDateResolution();
    }

    @Override
    public int getScale() {
        return value.getScale();
    }

    @Override
    public final boolean isScalar() {
        return true;
    }

    @Override
    public final void saveState(DataOutput output) throws IOException {
        this.value.flush(output);
    }

    @Override
    public final void addState(DataInput input) throws IOException {
        this.value.addState(input, this.value, 0);
    }

    @Override
    public void addBoolean(int index, boolean flag) throws IOException {
        this.value.flush(sink, sinkId);
    }

    /**
     * Both sink accessors are final and return null, so a constant argument never hands out a sink
     * and subclasses cannot supply one.
     */
    @Override
    final public Flushable scalarSink() {
        return null;
    }

    @Override
    final public Flushable aggregateSink() {
        return null;
    }

    @Override
    public final void reset() {
        this.value.reset();
    }

    public ConstantArgument cast(FieldType newType, TimeResolution newResolution, int newScale) {
        ConstantValue newValue = this.value.cast(newType, newResolution, newScale);
        // Reference comparison: when ConstantValue.cast hands back the same instance, this
        // argument is reused instead of allocating a new wrapper.
        return (newValue != this.value) ? new ConstantArgument(newValue) : this;
    }

    @Override
    public String toString() {
        // Formats as the value's type followed by its string form in parentheses.
        return String.format("%s(%s)", this.value.getType(), this.value.stringValue());
    }
}
