/*
 * Holds a constant BigDecimal fixed to a declared scale and rounds half up on construction, so
 * every conversion and comparison sees the rounded value. Integral and floating conversions come
 * from BigDecimal's own narrowing methods, and money goes through MoneyUtils. dateValue treats the
 * integer part as a count of resolution units.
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
 * Container for a constant decimal value.
 */
public final class ConstantDecimal extends ConstantValue {
    private final BigDecimal value;

    /**
     * Declared scale; equals value.scale() after construction.
     */
    private final int scale;

    public ConstantDecimal(BigDecimal value, int scale) {
        // ROUND_HALF_UP rounds ties away from zero: 2.345 at scale 2 becomes 2.35, and -2.345
        // becomes -2.35. A larger scale pads with zeros, so 1.5 at scale 3 becomes 1.500.
        this.value = value.setScale(scale, BigDecimal.ROUND_HALF_UP);
        this.scale = scale;
    }

    @Override
    public FieldExpression toFieldExpression() {
        if (this.scale == 0) {
            return new Cast(new Constant(this.value), SchemaField.Type.DECIMAL, this.scale);
        } else {
            return new Constant(this.value);
        }
    }

    @Override
    public boolean compare(int index, CompareOperator op, FieldBuffer other) {
        return op.compareDecimal(this.value, other);
    }

    @Override
    public FieldType getType() {
        return FieldType.DECIMAL;
    }

    @Override
    public int getScale() {
        return this.scale;
    }

    @Override
    public BigDecimal objectValue() {
        return this.value;
    }

    @Override
    public boolean booleanValue() {
        // compareTo is used rather than equals, so zero at any scale, such as 0.00, counts as
        // false.
        return this.value.compareTo(BigDecimal.ZERO) != 0;
    }

    @Override
    public int intValue() {
        // BigDecimal.intValue drops the fraction, and on overflow it keeps only the low 32 bits.
        return this.value.intValue();
    }

    @Override
    public long longValue() {
        return this.value.longValue();
    }

    @Override
    public long moneyValue() {
        return MoneyUtils.toMoney(this.value);
    }

    @Override
    public float floatValue() {
        return this.value.floatValue();
    }

    @Override
    public double doubleValue() {
        return this.value.doubleValue();
    }

    @Override
    public BigDecimal decimalValue() {
        return this.value;
    }

    @Override
    public long dateValue(TimeResolution resolution) {
        // The fraction is lost before scaling: 1.9 at SECONDS gives 1 * 1000 = 1000 ms.
        return longValue() * resolution.toMillis(1);
    }

    @Override
    public String stringValue() {
        return this.value.toString();
    }

    @Override
    public void flush(FieldCollector sink, int sinkId) throws IOException {
        sink.addDecimal(sinkId, this.value);
    }

    @Override
    public void flush(SearchField field) {
        field.addValue(this.value);
    }

    @Override
    public boolean isSameType(FieldType newType, TimeResolution newResolution, int newScale) {
        // Resolution is ignored; only the type and an exactly equal scale matter.
        return newType == FieldType.DECIMAL && newScale == this.scale;
    }
}
