/*
 * Holds a constant single-precision float and converts it on demand to the other ConstantValue
 * forms, using Java's narrowing and widening rules for the integral and double views. Money
 * conversion goes through MoneyUtils, and dateValue scales the float by the milliseconds per
 * resolution unit. The static sign helper classifies a float as negative, zero or positive.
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
 * Container for a constant single-precision float value.
 */
public final class ConstantFloat extends ConstantValue {
    private final float value;

    public ConstantFloat(float value) {
        this.value = value;
    }

    @Override
    public FieldExpression toFieldExpression() {
        return new Constant(this.value);
    }

    @Override
    public boolean compare(int index, CompareOperator op, FieldBuffer other) {
        return op.compareFloat(this.value, other);
    }

    @Override
    public FieldType getType() {
        return FieldType.FLOAT;
    }

    @Override
    public Float objectValue() {
        return this.value;
    }

    @Override
    public boolean booleanValue() {
        // NaN is unequal to zero, so a NaN constant counts as true.
        return this.value != 0.0f;
    }

    @Override
    public int intValue() {
        // Narrowing truncates toward zero and saturates: 2.9f gives 2, NaN gives 0, and values
        // beyond the int range clamp to its limits.
        return (int) this.value;
    }

    @Override
    public long longValue() {
        return (long) this.value;
    }

    @Override
    public long moneyValue() {
        return MoneyUtils.toMoney(this.value);
    }

    @Override
    public BigDecimal decimalValue() {
        // BigDecimal.valueOf widens to double first and uses its decimal string, so 0.1f becomes
        // 0.10000000149011612, not 0.1.
        return BigDecimal.valueOf(this.value);
    }

    @Override
    public float floatValue() {
        return this.value;
    }

    @Override
    public double doubleValue() {
        return this.value;
    }

    @Override
    public long dateValue(TimeResolution resolution) {
        // The long factor is converted to float before the multiply, and the product is truncated
        // toward zero: 1.5f at SECONDS gives 1500 ms.
        return (long) (this.value * resolution.toMillis(1));
    }

    @Override
    public String stringValue() {
        return Float.toString(this.value);
    }

    @Override
    public void flush(FieldCollector sink, int sinkId) throws IOException {
        sink.addFloat(sinkId, this.value);
    }

    @Override
    public void flush(SearchField field) {
        field.addValue(this.value);
    }

    /**
     * NaN fails both comparisons and yields 0, as do both signed zeros.
     */
    public static int sign(float value) {
        if (value < 0) {
            return -1;
        } else if (value > 0) {
            return 1;
        } else {
            return 0;
        }
    }
}
