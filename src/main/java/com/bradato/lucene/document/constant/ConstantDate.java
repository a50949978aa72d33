/*
 * Holds a constant timestamp in epoch milliseconds together with the time resolution it was
 * declared with. The constructor truncates the milliseconds to a whole number of resolution units,
 * so every later conversion works on the truncated value. Numeric conversions report the count of
 * resolution units rather than milliseconds, while dateValue, flushing and the string form use the
 * milliseconds. Money and decimal conversions throw.
 */
package com.bradato.lucene.document.constant;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.SearchField;
import com.bradato.sdk.search.fields.Cast;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.util.TimeResolution;
import com.bradato.util.DateUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Container for a constant date value.
 */
public final class ConstantDate extends ConstantValue {
    /**
     * Shared formatter in UTC with second precision, so milliseconds never appear in stringValue.
     */
    private static FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", DateUtils.UTC);

    private final long value;
    private final TimeResolution resolution;

    public ConstantDate(Date value, TimeResolution resolution) {
        this(value.getTime(), resolution);
    }

    public ConstantDate(long value, TimeResolution resolution) {
        // Truncate value to resolution
        long factor = resolution.toMillis(1);
        // Integer division drops the remainder: 1,234,567 ms at SECONDS (factor 1000) becomes
        // 1,234,000. Java division truncates toward zero, so a negative value such as -1,500
        // becomes -1,000, moving instants before the epoch later in time.
        this.value = value / factor * factor;
        this.resolution = resolution;
    }

    @Override
    public FieldExpression toFieldExpression() {
        // Constants with a resolution other than milliseconds are wrapped in a Cast carrying that
        // resolution, so the expression keeps its granularity; millisecond constants need no cast.
        if (this.resolution != TimeResolution.MILLISECONDS) {
            return new Cast(new Constant(new Date(this.value)), SchemaField.Type.DATE, this.resolution);
        } else {
            return new Constant(new Date(this.value));
        }
    }

    @Override
    public boolean compare(int index, CompareOperator op, FieldBuffer other) {
        return op.compareDate(this.value, other);
    }

    @Override
    public FieldType getType() {
        return FieldType.DATE;
    }

    @Override
    public TimeResolution getDateResolution() {
        return this.resolution;
    }

    @Override
    public Date objectValue() {
        return new Date(this.value);
    }

    @Override
    public boolean booleanValue() {
        return longValue() != 0;
    }

    @Override
    public int intValue() {
        // The narrowing cast keeps only the low 32 bits, so large unit counts, such as those at
        // millisecond resolution, wrap around.
        return (int) longValue();
    }

    @Override
    public long longValue() {
        // Number of whole resolution units: 90,000 ms at MINUTES gives 1. The division is exact
        // because the constructor already truncated the value.
        return this.value / this.resolution.toMillis(1);
    }

    @Override
    public long moneyValue() {
        throw new UnsupportedOperationException("Cannot cast Date to money");
    }

    @Override
    public BigDecimal decimalValue() {
        throw new UnsupportedOperationException("Cannot cast Date to decimal");
    }

    @Override
    public float floatValue() {
        return longValue();
    }

    @Override
    public double doubleValue() {
        return longValue();
    }

    @Override
    public long dateValue(TimeResolution resolution) {
        // The stored value is already truncated to this constant's resolution; the requested one is ignored.
        return this.value;
    }

    @Override
    public String stringValue() {
        return DATE_FORMAT.format(this.value);
    }

    @Override
    public void flush(FieldCollector sink, int sinkId) throws IOException {
        sink.addDate(sinkId, this.value);
    }

    @Override
    public void flush(SearchField field) {
        field.addValue(objectValue());
    }

    @Override
    public boolean isSameType(FieldType newType, TimeResolution newResolution, int newScale) {
        // Scale is ignored; a date matches only DATE with the identical resolution.
        return newType == FieldType.DATE && newResolution == this.resolution;
    }
}
