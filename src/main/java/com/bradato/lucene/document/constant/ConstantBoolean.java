/*
 * Holds one immutable boolean and converts it on demand to every numeric and textual form the
 * ConstantValue contract asks for, mapping true to one and false to zero. Comparisons are
 * delegated to the CompareOperator against a FieldBuffer. Flushing pushes the raw boolean into
 * either a FieldCollector slot or a SearchField.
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

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Container for a constant boolean value.
 */
public final class ConstantBoolean extends ConstantValue {
    private final boolean value;

    public ConstantBoolean(boolean value) {
        this.value = value;
    }

    @Override
    public FieldType getType() {
        return FieldType.BOOLEAN;
    }

    @Override
    public FieldExpression toFieldExpression() {
        return new Constant(this.value);
    }

    @Override
    public boolean compare(int index, CompareOperator op, FieldBuffer other) {
        // The index argument is unused; the operator compares this value against the buffer's
        // content.
        return op.compareBoolean(this.value, other);
    }

    @Override
    public Boolean objectValue() {
        return this.value;
    }

    @Override
    public boolean booleanValue() {
        return this.value;
    }

    @Override
    public int intValue() {
        return this.value ? 1 : 0;
    }

    @Override
    public long longValue() {
        return this.value ? 1L : 0L;
    }

    @Override
    public long moneyValue() {
        // Money goes through MoneyUtils.toMoney so that one and zero come out in the scaled money
        // representation rather than as plain 1 and 0.
        return this.value ? MoneyUtils.toMoney(1) : MoneyUtils.toMoney(0);
    }

    @Override
    public BigDecimal decimalValue() {
        return this.value ? BigDecimal.ONE : BigDecimal.ZERO;
    }

    @Override
    public float floatValue() {
        return this.value ? 1.0f : 0.0f;
    }

    @Override
    public double doubleValue() {
        return this.value ? 1.0 : 0.0;
    }

    @Override
    public String stringValue() {
        // Fixed lowercase literals, the same text Boolean.toString produces.
        return this.value ? "true" : "false";
    }

    @Override
    public void flush(FieldCollector sink, int sinkId) throws IOException {
        // sinkId selects the collector slot that receives the value.
        sink.addBoolean(sinkId, this.value);
    }

    @Override
    public void flush(SearchField field) {
        field.addValue(this.value);
    }
}
