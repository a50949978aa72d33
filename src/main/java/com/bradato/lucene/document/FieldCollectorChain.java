/*
 * Fans each overridden add call out to two collectors, calling first and then second with the same
 * column and value. If the first call throws, the second collector never sees the value. valueOf
 * builds chains so that a null side simply drops out, letting callers accumulate collectors one at
 * a time. addNumeric, sink and sinkId keep the base behaviour, so the chain reports itself as its
 * own sink with id 0.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.document.highlight.Fragment;
import com.bradato.sdk.geo.Shape;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.util.BytesRef;

/**
 * Chain field collector which copies operations to two sinks
 */
public final class FieldCollectorChain extends FieldCollector {
    /**
     * Receives every call before second does.
     */
    private final FieldCollector first;
    private final FieldCollector second;


    public FieldCollectorChain(FieldCollector first, FieldCollector second) {
        this.first = first;
        this.second = second;
    }
    @Override
    public void addFragment(int column, Fragment fragment) throws IOException {
        this.first.addFragment(column, fragment);
        this.second.addFragment(column, fragment);
    }

    @Override
    public void addBinary(int column, BytesRef value) throws IOException {
        this.first.addBinary(column, value);
        this.second.addBinary(column, value);
    }

    @Override
    public void addString(int column, BytesRef value) throws IOException {
        // Overridden so that each sink receives the BytesRef form directly, instead of the base
        // class converting it to a CharArray once for both.
        this.first.addString(column, value);
        this.second.addString(column, value);
    }

    @Override
    public void addString(int column, CharSequence value) throws IOException {
        this.first.addString(column, value);
        this.second.addString(column, value);
    }


    @Override
    public void addInteger(int column, int value) throws IOException {
        this.first.addInteger(column, value);
        this.second.addInteger(column, value);
    }


    @Override
    public void addLong(int column, long value) throws IOException {
        this.first.addLong(column, value);
        this.second.addLong(column, value);
    }


    @Override
    public void addFloat(int column, float value) throws IOException {
        this.first.addFloat(column, value);
        this.second.addFloat(column, value);
    }

    @Override
    public void addDouble(int column, double value) throws IOException {
        this.first.addDouble(column, value);
        this.second.addDouble(column, value);
    }

    @Override
    public void addBoolean(int column, boolean value) throws IOException {
        this.first.addBoolean(column, value);
        this.second.addBoolean(column, value);
    }

    @Override
    public void addDate(int column, long value) throws IOException {
        this.first.addDate(column, value);
        this.second.addDate(column, value);
    }

    @Override
    public void addMoney(int column, long value) throws IOException {
        this.first.addMoney(column, value);
        this.second.addMoney(column, value);
    }

    @Override
    public void addDecimal(int column, BigDecimal value) throws IOException {
        this.first.addDecimal(column, value);
        this.second.addDecimal(column, value);
    }


    @Override
    public void addPoint(int column, double x, double y) throws IOException {
        this.first.addPoint(column, x, y);
        this.second.addPoint(column, x, y);
    }

    @Override
    public void addShape(int column, Shape value) throws IOException {
        this.first.addShape(column, value);
        this.second.addShape(column, value);
    }


    @Override
    public void addGroupKey(int column, BytesRef key) throws IOException {
        this.first.addGroupKey(column, key);
        this.second.addGroupKey(column, key);
    }


    /**
     * Null-tolerant combiner: valueOf(null, b) returns b, valueOf(a, null) returns a, and
     * valueOf(null, null) returns null; only two non-null collectors produce a new chain. Nested
     * calls preserve order, so valueOf(valueOf(a, b), c) calls a, then b, then c.
     */
    public static FieldCollector valueOf(FieldCollector first, FieldCollector second) {
        if(first == null) {
            return second;
        } else if(second == null) {
            return first;
        } else {
            return new FieldCollectorChain(first, second);
        }
    }
}
