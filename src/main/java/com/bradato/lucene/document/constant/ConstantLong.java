/*
 * Holds a constant 64-bit integer and derives the other ConstantValue forms from it with Java's
 * primitive conversions, MoneyUtils for money and BigDecimal.valueOf for decimals. The search
 * expression form always wraps the literal in a Cast to LONG. dateValue treats the value as a
 * count of resolution units, and sign classifies a long as negative, zero or positive.
 */
package com.bradato.lucene.document.constant;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.MoneyUtils;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.SearchField;
import com.bradato.sdk.search.fields.Cast;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Container for a constant int64 value.
 */
public final class ConstantLong extends ConstantValue {
    private final long value;

    public ConstantLong(long value) {
        this.value = value;
    }

    @Override
    public FieldExpression toFieldExpression() {
        // Wrapped in a Cast to LONG so the literal is typed as LONG in the resulting expression.
        return new Cast(new Constant(this.value), SchemaField.Type.LONG);
    }


    @Override
    public boolean compare(int index, CompareOperator op, FieldBuffer other) {
        return op.compareLong(this.value, other);
    }

    @Override
    public FieldType getType() {
        return FieldType.LONG;
    }

    @Override
    public Long objectValue() {
        return this.value;
    }

    @Override
    public boolean booleanValue() {
        return this.value != 0;
    }

    @Override
    public int intValue() {
        // Narrowing keeps only the low 32 bits, so 4,294,967,297 becomes 1.
        return (int) this.value;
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
        // Widening to float rounds beyond 2^24 in magnitude, so 16,777,217 becomes 16,777,216.0f.
        return this.value;
    }

    @Override
    public double doubleValue() {
        return this.value;
    }

    @Override
    public long dateValue(TimeResolution resolution) {
        // Multiplies the unit count by milliseconds per unit: 5 at MINUTES gives 300,000 ms.
        // Overflow wraps silently.
        return this.value * resolution.toMillis(1);
    }

    @Override
    public String stringValue() {
        return Long.toString(this.value);
    }

    @Override
    public void flush(FieldCollector sink, int sinkId) throws IOException {
        sink.addLong(sinkId, this.value);
    }

    @Override
    public void flush(SearchField field) {
        field.addValue(this.value);
    }

    /**
     * Gives the same -1, 0 or 1 as Long.signum.
     */
    public static int sign(long value) {
        if (value < 0) {
            return -1;
        } else if (value > 0) {
            return 1;
        } else {
            return 0;
        }
    }
}
