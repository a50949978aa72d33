/*
 * Mutable long holder that is a Number, so a counter can be passed around and updated in place;
 * the int, short and byte accessors narrow by plain casts.
 */
package com.bradato.lucene.util;

public final class LongPointer extends Number {
    private long value;

    public LongPointer() {
        this.value = 0;
    }

    public LongPointer(long value) {
        this.value = value;
    }

    public long get() {
        return this.value;
    }

    public void reset() {
        this.value = 0;
    }

    public void increment() {
        this.value += 1;
    }

    public void increment(long amount) {
        this.value += amount;
    }

    public void set(long value) {
        this.value = value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public float floatValue() {
        return value;
    }

    @Override
    public int intValue() {
        // The cast keeps the low 32 bits, so 4294967301 yields 5.
        return (int)value;
    }

    @Override
    public long longValue() {
        return value;
    }

    @Override
    public byte byteValue() {
        return (byte)value;
    }

    @Override
    public short shortValue() {
        return (short)value;
    }
}
