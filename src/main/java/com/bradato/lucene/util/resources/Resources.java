/*
 * Base for byte accounting: subclasses supply allocBytes, freeBytes and getMemoryUsage, and the
 * final helpers here charge an estimated byte size before creating each array, bit set or string.
 * The estimates come from the static sizeOf methods, which multiply the element count by the
 * element width in long arithmetic. Nothing records what was charged, so each free helper must be
 * given the same size that was allocated. The query, explain, track, release and recycle hooks
 * default to returning null or false, or to doing nothing.
 */
package com.bradato.lucene.util.resources;

import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.sdk.search.QueryRequest;

import java.lang.reflect.Array;
import java.util.Arrays;

import org.apache.lucene.util.FixedBitSet;

public abstract class Resources
{
  public static final int INT_BYTES = Integer.SIZE / 8;
  public static final int FLOAT_BYTES = Float.SIZE / 8;

  public QueryRequest getQueryRequest()
  {
    return null;
  }

  public long getTimeStamp()
  {
    return System.currentTimeMillis();
  }

  public QueryExplain explain()
  {
    return null;
  }

  public void track(SharedResource cache)
  {
    return;
  }

  public void release()
  {
    return;
  }

  public abstract long getMemoryUsage();

  /**
   * Returning false means this base class never takes the block back.
   */
  public boolean recycle(byte[] block)
  {
    return false;
  }

  public abstract void freeBytes(long amount);

  public abstract void allocBytes(long amount);

  /**
   * Charges by the source's length in bits, which the clone shares.
   */
  public final FixedBitSet copyOf(FixedBitSet bits)
  {
    allocBytes(sizeOfBitSet(bits.length()));
    return bits.clone();
  }

  public final char[] copyOf(char[] data, int newLength)
  {
    allocBytes(sizeOfCharArray(newLength));
    // Charges for newLength rather than data.length, because the copy is padded or truncated to
    // newLength.
    return Arrays.copyOf(data, newLength);
  }

  public final byte[] copyOf(byte[] data, int newLength)
  {
    allocBytes(sizeOfByteArray(newLength));
    return Arrays.copyOf(data, newLength);
  }

  public final <T> T[] copyOf(T[] data, int newLength)
  {
    allocBytes(sizeOfObjectArray(newLength));
    return Arrays.copyOf(data, newLength);
  }

  public final int[] copyOf(int[] data, int newLength)
  {
    allocBytes(sizeOfIntArray(newLength));
    return Arrays.copyOf(data, newLength);
  }
  
  public final float[] copyOf(float[] data, int newLength) {
    allocBytes(sizeOfFloatArray( newLength ));
    return Arrays.copyOf(data, newLength);
  }

  public final double[] copyOf(double[] data, int newLength) {
    allocBytes(sizeOfDoubleArray( newLength ));
    return Arrays.copyOf(data, newLength);
  }

  public final long[] copyOf(long[] data, int newLength)
  {
    allocBytes(sizeOfLongArray(newLength));
    return Arrays.copyOf(data, newLength);
  }

  /**
   * Each slot is charged as an 8-byte reference. The objects stored in it are not counted.
   */
  public final <T> T[] newArray(Class<T> type, int size) {
    allocBytes(sizeOfObjectArray(size));
    T[] array = (T[]) Array.newInstance(type, size);
    return array;
  }

  public final FixedBitSet newBitSet(int size)
  {
    allocBytes(sizeOfBitSet(size));
    return new FixedBitSet(size);
  }

  public byte[] newByteArray(int size)
  {
    allocBytes(sizeOfByteArray(size));
    return new byte[size];
  }

  public final short[] newShortArray(int size)
  {
    allocBytes(sizeOfShortArray(size));
    return new short[size];
  }

  public char[] newCharArray(int size)
  {
    allocBytes(sizeOfCharArray(size));
    return new char[size];
  }

  /**
   * Charges two bytes for each of the size chars taken from data, not for the whole source array.
   */
  public final String newString(char[] data, int offset, int size)
  {
    allocBytes(sizeOfCharArray(size));
    return new String(data, offset, size);
  }

  public final int[] newIntArray(int size)
  {
    allocBytes(sizeOfIntArray(size));
    return new int[size];
  }

  public final long[] newLongArray(int size)
  {
    allocBytes(sizeOfLongArray(size));
    return new long[size];
  }

  public final float[] newFloatArray(int size)
  {
    allocBytes(sizeOfFloatArray(size));
    return new float[size];
  }

  public final double[] newDoubleArray(int size)
  {
    allocBytes(sizeOfDoubleArray(size));
    return new double[size];
  }

  /**
   * int times long is computed as long, so 2^31-1 elements at 8 bytes each does not overflow.
   */
  public final void freeArray(int size, long bytesPerElement)
  {
    freeBytes(size * bytesPerElement);
  }

  public final void freeBitSet(int size)
  {
    freeBytes(sizeOfBitSet(size));
  }

  public final void freeObjectArray(int size)
  {
    freeBytes(sizeOfObjectArray(size));
  }

  public final void freeByteArray(int size)
  {
    freeBytes(sizeOfByteArray(size));
  }

  public final void freeShortArray(int size)
  {
    freeBytes(sizeOfShortArray(size));
  }

  public final void freeCharArray(int size)
  {
    freeBytes(sizeOfCharArray(size));
  }

  public final void freeIntArray(int size)
  {
    freeBytes(sizeOfIntArray(size));
  }

  public final void freeLongArray(int size)
  {
    freeBytes(sizeOfLongArray(size));
  }

  public final void freeFloatArray(int size)
  {
    freeBytes(sizeOfFloatArray(size));
  }

  public final void freeDoubleArray(int size)
  {
    freeBytes(sizeOfDoubleArray(size));
  }

  public static long sizeOfBitSet(long length)
  {
    // Eight bits per byte plus one long of overhead: 100 bits gives 12 + 8 = 20 bytes, and any
    // remainder bits are dropped by the integer division.
    return length / Byte.SIZE + Long.SIZE / Byte.SIZE;
  }

  public static long sizeOfBitSet(FixedBitSet bits)
  {
    return sizeOfBitSet(bits.length());
  }

  public static long sizeOfIntArray(int length)
  {
    // The cast to long comes before the multiplication, so a large length cannot overflow int.
    return length * ((long) INT_BYTES);
  }

  public static long sizeOfFloatArray(int length)
  {
    return length * ((long) FLOAT_BYTES);
  }

  public static long sizeOfByteArray(int length)
  {
    return length;
  }

  public static long sizeOfLongArray(int length)
  {
    return length * ((long) Long.SIZE / Byte.SIZE);
  }

  public static long sizeOfDoubleArray(int length)
  {
    return length * ((long) Double.SIZE / Byte.SIZE);
  }

  public static long sizeOfShortArray(int length)
  {
    return length * ((long) Short.SIZE / Byte.SIZE);
  }

  public static long sizeOfCharArray(int length)
  {
    return length * ((long) Character.SIZE / Byte.SIZE);
  }

  public static long sizeOfObjectArray(int length)
  {
    // Uses the same 8 bytes per slot as a long array, as a flat estimate of a reference.
    return length * ((long) Long.SIZE / Byte.SIZE);
  }

}
