/*
 * Holds a constant binary value as a Lucene BytesRef and exposes it through the ConstantValue
 * contract. Truth tests treat any non-empty byte range as true, and the string form comes from
 * BinaryField.toString. Every numeric conversion throws UnsupportedOperationException. Comparisons
 * are delegated to the CompareOperator, and flushing sends the raw bytes to a FieldCollector but
 * the string form to a SearchField.
 */
package com.bradato.lucene.document.constant;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.cache.BinaryField;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.search.SearchField;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.util.BytesRef;

/**
 * Container for a constant binary value.
 */
public final class ConstantBytes extends ConstantValue {
    /**
     * Not copied on construction: the BytesRef(byte[]) constructor references the caller's array,
     * so later changes to that array show through here.
     */
    private final BytesRef value;

    public ConstantBytes(byte[] value) {
        this(new BytesRef(value));
    }

    public ConstantBytes(BytesRef value) {
        this.value = value;
    }

    @Override
    public FieldExpression toFieldExpression() {
        // deepCopyOf yields a fresh array holding exactly length bytes from offset zero, so
        // copy.bytes can be handed over whole even when the original BytesRef is a slice of a
        // larger array.
        BytesRef copy = BytesRef.deepCopyOf(this.value);
        return new Constant(copy.bytes);
    }

    @Override
    public boolean compare(int index, CompareOperator op, FieldBuffer other) {
        return op.compareBytes(this.value, other);
    }

    @Override
    public FieldType getType() {
        return FieldType.BINARY;
    }

    @Override
    public BytesRef objectValue() {
        return this.value;
    }

    @Override
    public boolean logicalValue() {
        // Only the length is checked, so a single zero byte still counts as true.
        return this.value.length != 0;
    }

    @Override
    public boolean booleanValue() {
        return this.value.length != 0;
    }

    @Override
    public String stringValue() {
        return BinaryField.toString(this.value);
    }

    @Override
    public BytesRef binaryValue() {
        return this.value;
    }

    /**
     * Binary values support no numeric conversion; each of these numeric methods throws instead of
     * returning.
     */
    @Override
    public int intValue() {
        throw new UnsupportedOperationException("Cannot cast Point to int");
    }

    @Override
    public long longValue() {
        throw new UnsupportedOperationException("Cannot cast Point to long");
    }

    @Override
    public long moneyValue() {
        throw new UnsupportedOperationException("Cannot cast Point to money");
    }

    @Override
    public BigDecimal decimalValue() {
        throw new UnsupportedOperationException("Cannot cast Point to decimal");
    }

    @Override
    public float floatValue() {
        throw new UnsupportedOperationException("Cannot cast Point to float");
    }

    @Override
    public double doubleValue() {
        throw new UnsupportedOperationException("Cannot cast Point to double");
    }

    @Override
    public void flush(FieldCollector sink, int sinkId) throws IOException {
        sink.addBinary(sinkId, this.value);
    }

    @Override
    public void flush(SearchField field) {
        // The search field receives the textual form, not the bytes, unlike the collector path
        // above.
        field.addValue(stringValue());
    }
}
