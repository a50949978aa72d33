/*
 * Holds a constant money amount in MoneyUtils' scaled 64-bit form and uses MoneyUtils for every
 * conversion to integer, floating, decimal and string views. Its object value is the formatted
 * string rather than a number, and its scale is reported as a fixed 4. Both the search expression
 * and the SearchField flush go through the decimal form, while the collector receives the raw
 * scaled long.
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
 * Container for a constant money value.
 * <p>
 * The monetary value is held as a scaled 64-bit integer and converted through {@link MoneyUtils}.
 * </p>
 */
public final class ConstantMoney extends ConstantValue {
    /**
     * Scaled representation, not a unit amount; moneyValue returns it unchanged, and every other
     * view converts it through MoneyUtils.
     */
    private final long value;

    public ConstantMoney(long value) {
        this.value = value;
    }

    @Override
    public FieldExpression toFieldExpression() {
        // The literal is built from the decimal form and wrapped in a Cast to MONEY, so the
        // expression carries the money type rather than a plain decimal.
        return new Cast(new Constant(decimalValue()), SchemaField.Type.MONEY);
    }

    @Override
    public boolean compare(int index, CompareOperator op, FieldBuffer other) {
        return op.compareMoney(this.value, other);
    }

    @Override
    public FieldType getType() {
        return FieldType.MONEY;
    }

    @Override
    public int getScale() {
        return 4;
    }

    /**
     * Returns a String, the same text as stringValue, not a numeric object.
     */
    @Override
    public String objectValue() {
        return MoneyUtils.toString(this.value);
    }

    @Override
    public boolean booleanValue() {
        return this.value != 0;
    }

    @Override
    public int intValue() {
        return MoneyUtils.toInteger(this.value);
    }

    @Override
    public long longValue() {
        return MoneyUtils.toLong(this.value);
    }

    @Override
    public long moneyValue() {
        return this.value;
    }

    @Override
    public float floatValue() {
        return MoneyUtils.toFloat(this.value);
    }

    @Override
    public double doubleValue() {
        return MoneyUtils.toDouble(this.value);
    }

    @Override
    public BigDecimal decimalValue() {
        return MoneyUtils.toBigDecimal(this.value);
    }

    @Override
    public long dateValue(TimeResolution resolution) {
        // Converts to whole units with MoneyUtils.toLong first, then multiplies by the
        // milliseconds per resolution unit.
        return longValue() * resolution.toMillis(1);
    }

    @Override
    public String stringValue() {
        return MoneyUtils.toString(this.value);
    }

    @Override
    public void flush(FieldCollector sink, int sinkId) throws IOException {
        // The collector gets the scaled long directly, while flush(SearchField) below sends the
        // decimal form.
        sink.addMoney(sinkId, this.value);
    }

    @Override
    public void flush(SearchField field) {
        field.addValue(decimalValue());
    }
}
