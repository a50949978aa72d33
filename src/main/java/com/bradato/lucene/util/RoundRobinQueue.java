/*
 * Growable FIFO over a circular Object array: head is the oldest element and length the count, so
 * element i sits at (head + i) modulo the array length. When the array is full, push copies the
 * elements in order into a larger array and restarts head at 0. The static grow methods perform
 * the same unwrap-and-enlarge step for primitive arrays used as rings.
 */
package com.bradato.lucene.util;

import java.util.Arrays;

import org.apache.lucene.util.ArrayUtil;

public final class RoundRobinQueue<T> {
    private Object[] buffer = new Object[10];
    private int      head   = 0;
    private int      length = 0;

    public RoundRobinQueue(int capacity) {
        // Replaces the default 10-slot array with one of the requested size.
        buffer = new Object[capacity];
    }

    public void clear() {
        Arrays.fill(buffer, null);
        head = length = 0;
    }

    public int size() {
        return length;
    }

    @SuppressWarnings("unchecked")
    public T get(int index) {
        return (T) buffer[(head + index) % buffer.length];
    }

    public void push(T value) {
        if(length == buffer.length) {
            Object[] tmp = new Object[ArrayUtil.oversize(length + 1, 8)];
            for(int i=0; i < length; i++) {
                tmp[i] = buffer[(head + i) % buffer.length];
            }
            buffer = tmp;
            head = 0;
            // After the copy the elements fill 0..length-1, so the new value goes at index length.
            buffer[length] = value;
        } else {
            buffer[(head + length) % buffer.length] = value;
        }
        length++;
    }

    @SuppressWarnings("unchecked")
    public T pop() {
        // Takes the element at head and clears its slot; there is no emptiness check, so callers
        // consult size() first.
        T result = (T) buffer[head];
        buffer[head] = null;
        head = (head + 1) % buffer.length;
        length--;
        return result;
    }

    /**
     * Copies length elements of a ring starting at start into a new linear array with room for at
     * least one more, e.g. [c,d,a,b] with start 2 and length 4 becomes [a,b,c,d,...].
     */
    public static int[] grow(int[] a, int start, int length) {
        int result[] = new int[ArrayUtil.oversize(length + 1, 4)];
        for(int i=0; i < length; i++) {
            result[i] = a[(start + i) % a.length];
        }
        return result;
    }

    public static long[] grow(long[] a, int start, int length) {
        long result[] = new long[ArrayUtil.oversize(length + 1, 8)];
        for(int i=0; i < length; i++) {
            result[i] = a[(start + i) % a.length];
        }
        return result;
    }

    public static float[] grow(float[] a, int start, int length) {
        float result[] = new float[ArrayUtil.oversize(length + 1, 4)];
        for(int i=0; i < length; i++) {
            result[i] = a[(start + i) % a.length];
        }
        return result;
    }

    public static double[] grow(double[] a, int start, int length) {
        double result[] = new double[ArrayUtil.oversize(length + 1, 8)];
        for(int i=0; i < length; i++) {
            result[i] = a[(start + i) % a.length];
        }
        return result;
    }
}
