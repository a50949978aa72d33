/*
 * Holds a constant geographic point and caches its X and Y coordinates at construction, so
 * comparisons, the string form and collector flushing work from the two doubles. A point always
 * counts as true, and every numeric or money conversion throws UnsupportedOperationException. The
 * search expression, object value, pointValue and SearchField flush all return the Point itself.
 */
package com.bradato.lucene.document.constant;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.geo.Point;
import com.bradato.sdk.search.SearchField;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Container for a constant point value.
 */
public final class ConstantPoint extends ConstantValue {
    private final Point point;
    /**
     * Copied once in the constructor, so the coordinate-based paths use the values read then,
     * while the paths that return point use the object itself.
     */
    private final double x;
    private final double y;

    public ConstantPoint(Point value) {
        this.point = value;
        this.x = value.getX();
        this.y = value.getY();
    }

    @Override
    public FieldExpression toFieldExpression() {
        return new Constant(this.point);
    }

    @Override
    public boolean compare(int index, CompareOperator op, FieldBuffer other) {
        return op.comparePoint(this.x, this.y, other);
    }

    @Override
    public FieldType getType() {
        return FieldType.POINT;
    }

    @Override
    public Point objectValue() {
        return this.point;
    }

    @Override
    public boolean booleanValue() {
        // Any point, including (0, 0), counts as true.
        return true;
    }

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
    public String stringValue() {
        // Built from the cached coordinates through Point.toString(x, y).
        return Point.toString(this.x, this.y);
    }

    @Override
    public Point pointValue() {
        return this.point;
    }

    @Override
    public void flush(FieldCollector sink, int sinkId) throws IOException {
        // The collector receives the coordinates as two doubles rather than the Point object.
        sink.addPoint(sinkId, this.x, this.y);
    }

    @Override
    public void flush(SearchField field) {
        field.addValue(this.point);
    }
}
