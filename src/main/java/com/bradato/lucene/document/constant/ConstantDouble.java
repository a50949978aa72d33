/*
 * Wraps one double and converts it to each form the ConstantValue API asks for, from booleans and
 * integers to decimals, money, dates and strings. The value also flows out unchanged to field
 * collectors and search fields, and compares through the operator's double comparison.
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
 * Container for a constant double-precision float value.
 */
public final class ConstantDouble extends ConstantValue {
    private final double value;

    public ConstantDouble(double value) {
        this.value = value;
    }

    @Override
    public FieldExpression toFieldExpression() {
        return new Constant(this.value);
    }

    @Override
    public boolean compare(int index, CompareOperator op, FieldBuffer other) {
        // The index is ignored, as one constant has a single value.
        return op.compareDouble(this.value, other);
    }

    @Override
    public FieldType getType() {
        return FieldType.DOUBLE;
    }

    @Override
    public Double objectValue() {
        return this.value;
    }

    @Override
    public boolean booleanValue() {
        // Both zeros give false; NaN is unequal to 0.0 and gives true.
        return this.value != 0.0d;
    }

    @Override
    public int intValue() {
        // Truncates toward zero; NaN becomes 0 and out-of-range values clamp to the int limits.
        return (int) this.value;
    }

    @Override
    public long longValue() {
        // Truncates toward zero; NaN gives 0 and values beyond the long range clamp to its limits.
        return (long) this.value;
    }

    @Override
    public long moneyValue() {
        return MoneyUtils.toMoney(this.value);
    }

    /**
     * NaN and the infinities have no decimal form and throw NumberFormatException.
     */
    @Override
    public BigDecimal decimalValue() {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 gives 0.1, not the longer exact
        // binary value.
        return BigDecimal.valueOf(this.value);
    }

    @Override
    public float floatValue() {
        return (float) this.value;
    }

    @Override
    public double doubleValue() {
        return this.value;
    }

    @Override
    public long dateValue(TimeResolution resolution) {
        // The value counts units of the resolution and is scaled to milliseconds, then truncated:
        // if one unit is 1000 ms, 1.5 gives 1500.
        return (long) (this.value * resolution.toMillis(1));
    }

    @Override
    public String stringValue() {
        return Double.toString(this.value);
    }

    @Override
    public void flush(FieldCollector sink, int sinkId) throws IOException {
        sink.addDouble(sinkId, this.value);
    }

    @Override
    public void flush(SearchField field) {
        field.addValue(this.value);
    }

    /**
     * Returns -1, 0 or 1; zero, negative zero and NaN give 0.
     */
    public static int sign(double value) {
        // Every comparison with NaN is false, so NaN falls through to 0.
        if (value < 0) {
            return -1;
        } else if (value > 0) {
            return 1;
        } else {
            return 0;
        }
    }
}
