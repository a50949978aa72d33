/*
 * Wraps one fixed int and turns it into each form the constant interface asks for: Java widening
 * for long, float and double, a non-zero test for boolean, a decimal string, a BigDecimal, and a
 * money value through MoneyUtils. It also compares the int against a field buffer through the
 * operator's integer comparison, and writes it to a field collector or a search field.
 */
package com.bradato.lucene.document.constant;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.MoneyUtils;
import com.bradato.sdk.search.SearchField;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Container for a constant int32 value.
 */
public final class ConstantInteger extends ConstantValue {
    /**
     * Set once in the constructor; every accessor reads this same value.
     */
    private final int value;

    public ConstantInteger(int value) {
        this.value = value;
    }

    @Override
    public FieldExpression toFieldExpression() {
        return new Constant(this.value);
    }

    @Override
    public boolean compare(int index, CompareOperator op, FieldBuffer other) {
        // The constant is the first operand of the operator's integer comparison, and the buffer
        // supplies the other side.
        return op.compareInteger(this.value, other);
    }

    @Override
    public FieldType getType() {
        return FieldType.INTEGER;
    }

    @Override
    public Integer objectValue() {
        return this.value;
    }

    @Override
    public boolean booleanValue() {
        // Any non-zero value is true, negatives included; for example, -1 gives true and 0 gives
        // false.
        return this.value != 0;
    }

    @Override
    public int intValue() {
        return this.value;
    }

    @Override
    public long longValue() {
        return this.value;
    }

    @Override
    public long moneyValue() {
        return MoneyUtils.toMoney(this.value);
    }

    @Override
    public BigDecimal decimalValue() {
        return BigDecimal.valueOf(this.value);
    }

    @Override
    public float floatValue() {
        // Widening to float can round: 16777217 becomes 16777216, because a float holds only 24
        // bits of mantissa.
        return this.value;
    }

    @Override
    public double doubleValue() {
        return this.value;
    }

    @Override
    public long dateValue(TimeResolution resolution) {
        // Taken as a count of resolution units, multiplied in long arithmetic.
        return this.value * resolution.toMillis(1);
    }

    @Override
    public String stringValue() {
        return Integer.toString(this.value);
    }

    @Override
    public void flush(FieldCollector sink, int sinkId) throws IOException {
        sink.addInteger(sinkId, this.value);
    }

    @Override
    public void flush(SearchField field) {
        field.addValue(this.value);
    }

    /**
     * Returns -1, 0 or 1.
     */
    public static int sign(int value) {
        // For example, -42 gives -1, 0 gives 0 and 7 gives 1.
        return Integer.signum(value);
    }
}
