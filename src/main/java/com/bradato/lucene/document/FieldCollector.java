/*
 * Base sink for typed values produced by function evaluation, where each value is addressed by a
 * column number. Each typed add method throws UnsupportedOperationException naming the concrete
 * class, so a subclass handles only the value types it overrides. Two methods forward instead of
 * throwing: addString with a BytesRef wraps the bytes in a CharArray and calls the CharSequence
 * form, and addNumeric hands the raw long to the FieldType along with this collector and the
 * column.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.document.highlight.Fragment;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.CharArray;
import com.bradato.sdk.geo.Shape;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.util.BytesRef;

/**
 * Output sink which should capture the result of functions
 */
public abstract class FieldCollector {
    /**
     * Find the output sink where we should write the results, this method should
     * be called when an output type is set to switch buffers
     *
     * @return The sink where source data should be set to
     */
    public FieldCollector sink() {
        // By default a collector is its own sink; overrides can redirect writes to another buffer.
        return this;
    }

    /**
     * Id of this sink
     *
     * @return The column number of this sink
     */
    public int sinkId() {
        // The default column number is 0.
        return 0;
    }

    public void addFragment(int column, Fragment fragment) throws IOException {
        throw new UnsupportedOperationException(String.format(
                "%s does not implement addFragment(int, Fragment)",
                this.getClass()));
    }

    public void addNumeric(int column, FieldType type, long value) throws IOException {
        // The FieldType decides how the raw long is interpreted; this collector and the column are
        // passed along with it.
        type.addNumeric(value, this, column);
    }


    public void addString(int column, CharSequence value) throws IOException {
        throw new UnsupportedOperationException(String.format(
                "%s does not implement addString(int, String)",
                this.getClass()));
    }

    public void addString(int column, BytesRef value) throws IOException {
        // Because of this conversion, a subclass that overrides only the CharSequence form also
        // accepts BytesRef strings.
        this.addString(column, new CharArray(value));
    }

    public void addBinary(int column, BytesRef value) throws IOException {
        throw new UnsupportedOperationException(String.format(
                "%s does not implement addBinary(int, BytesRef)",
                this.getClass()));
    }

    public void addInteger(int column, int value) throws IOException {
        throw new UnsupportedOperationException(String.format(
                "%s does not implement addInteger(int, int)",
                this.getClass()));
    }

    public void addLong(int column, long value) throws IOException {
        throw new UnsupportedOperationException(String.format(
                "%s does not implement addLong(int, long)",
                this.getClass()));
    }

    public void addFloat(int column, float value) throws IOException {
        throw new UnsupportedOperationException(String.format(
                "%s does not implement addFloat(int, float)",
                this.getClass()));
    }

    public void addDouble(int column, double value) throws IOException {
        throw new UnsupportedOperationException(String.format(
                "%s does not implement addDouble(int, double)",
                this.getClass()));
    }

    public void addBoolean(int column, boolean value) throws IOException {
        throw new UnsupportedOperationException(String.format(
                "%s does not implement addBoolean(int, boolean)",
                this.getClass()));
    }

    public void addDate(int column, long value) throws IOException {
        throw new UnsupportedOperationException(String.format(
                "%s does not implement addDate(int, long)",
                this.getClass()));
    }

    public void addMoney(int column, long value) throws IOException {
        throw new UnsupportedOperationException(String.format(
                "%s does not implement addMoney(int, long)",
                this.getClass()));
    }

    public void addDecimal(int column, BigDecimal value) throws IOException {
        throw new UnsupportedOperationException(String.format(
                "%s does not implement addDecimal(int, BigDecimal)",
                this.getClass()));
    }

    public void addPoint(int column, double x, double y) throws IOException {
        throw new UnsupportedOperationException(String.format(
                "%s does not implement addPoint()",
                this.getClass()));
    }

    public void addShape(int column, Shape value) throws IOException {
        throw new UnsupportedOperationException(String.format(
                "%s does not implement addShape(int, Shape)",
                this.getClass()));
    }


    /**
     * Group keys arrive as raw bytes and, like the other types, are rejected unless a subclass
     * overrides this.
     */
    public void addGroupKey(int column, BytesRef value) throws IOException {
        throw new UnsupportedOperationException(String.format(
                "%s does not implement addGroupKey(int, BytesRef)",
                this.getClass()));
    }

}
