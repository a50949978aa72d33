/*
 * A mutable CharSequence view over data[offset, offset + length), built by wrapping an array,
 * concatenating two sequences or decoding UTF-8 bytes through BradatoUnicodeUtil.
 */
package com.bradato.lucene.util;

import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.BradatoUnicodeUtil;
import org.apache.lucene.util.BytesRef;

/**
 * A char array wrapped in a CharSequence.
 *
 */
public final class CharArray implements CharSequence {
    /**
     * Shared empty array for the no-argument constructor; copyChars replaces it once non-empty
     * content arrives.
     */
    private static final char[] DEFAULT_DATA = new char[0];

    public char[] data;
    public int offset;
    public int length;

    public CharArray() {
        data = DEFAULT_DATA;
        offset = 0;
        length = 0;
    }

    public CharArray(int capacity) {
        data = new char[capacity];
        offset = 0;
        length = 0;
    }

    /**
     * Wraps the given array without copying, so later changes to it show through.
     */
    public CharArray(char[] data) {
        this.data = data;
        offset = 0;
        length = data.length;
    }

    /**
     * One char per byte is enough because UTF-8 never decodes to more UTF-16 units than it has
     * bytes; length is the count actually written.
     */
    public CharArray(BytesRef value) {
        this.data = new char[value.length];
        offset = 0;
        length = BradatoUnicodeUtil.UTF8toUTF16(value.bytes, value.offset, value.length, data);
    }

    public CharArray(char[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public CharArray(CharSequence a, CharSequence b) {
        int alen = a.length();
        int blen = b.length();
        this.offset = 0;
        this.length = alen + blen;
        data = new char[length];
        for (int i = 0; i < alen; i++) {
            data[i] = a.charAt(i);
        }
        for (int i = 0; i < blen; i++) {
            data[alen + i] = b.charAt(i);
        }
    }

    /**
     * Reuses data when it is already large enough; any previous offset is dropped and decoding
     * starts at index 0.
     */
    public void copyChars(BytesRef value) {
        data = ArrayUtil.grow(data, value.length);
        offset = 0;
        length = BradatoUnicodeUtil.UTF8toUTF16(value.bytes, value.offset, value.length, data);
    }

    public void copyChars(byte[] value) {
        data = ArrayUtil.grow(data, value.length);
        offset = 0;
        length = BradatoUnicodeUtil.UTF8toUTF16(value, 0, value.length, data);
    }

    @Override
    public int length() {
        return length;
    }

    @Override
    public char charAt(int index) {
        return data[offset + index];
    }

    @Override
    public CharArray subSequence(int start, int end) {
        // start and end are relative to offset, and the result shares data rather than copying it.
        if (end > length || start > end) {
            throw new IndexOutOfBoundsException();
        }
        return new CharArray(data, offset + start, end - start);
    }

    @Override
    public String toString() {
        return new String(data, offset, length);
    }

    @Override
    public int hashCode() {
        // Same base-31 recurrence as String.hashCode, so the result equals toString().hashCode().
        int code = 0;
        for (int i = 0; i < length; i++)
            code = code * 0x1f + data[offset + i];
        return code;
    }
}
