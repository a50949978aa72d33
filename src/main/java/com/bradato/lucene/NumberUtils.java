package com.bradato.lucene;

import com.bradato.util.ObjectUtils;

import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.NumericUtils;

/**
 * Utility methods for working with numeric values in Lucene.
 */
public final class NumberUtils {

  public static final int BOOLEAN_SIZE = 1;
  private static final int INT_SIZE = 4;
  public static final int LONG_SIZE = 2 * INT_SIZE;
  /**
   * The bytes 'T' and 'F' are used rather than 1 and 0, so the stored byte is a printable
   * character.
   */
  private static final byte BOOLEAN_TRUE_BYTE = 'T';
  private static final byte BOOLEAN_FALSE_BYTE = 'F';

  private NumberUtils() {
    // No instances
  }


  public static boolean isZero(float value) {
    // Using abs means both 0.0f and -0.0f count as zero.
    return Math.abs(value) == 0f;
  }

  public static boolean isOne(float value) {
    return value == 1f;
  }

  /**
   * Converts a double value to the bit pattern that Lucene uses, so that sorting works correctly.
   *
   * @param value
   * @return The long representation of the double bits
   */
  public static long doubleToBits(double value) {
    return NumericUtils.doubleToSortableLong(value);
  }


  /**
   * Converts a long value to the double value that Lucene uses, so that sorting works correctly.
   *
   * @param value
   * @return The double value
   */
  public static double bitsToDouble(long value) {
    return NumericUtils.sortableLongToDouble(value);
  }

  /**
   * Converts a float value to a sortable int bit pattern using Lucene's implementation, so
   * that sorting works correctly.
   *
   * @param value
   * @return integer conversion of value
   */
  public static int floatToBits(float value) {
    return NumericUtils.floatToSortableInt(value);
  }


  /**
   * Converts a sortable int bit pattern from Lucene back to a float.
   *
   * @param value
   * @return floating point result
   */
  public static float bitsToFloat(int value) {
    return NumericUtils.sortableIntToFloat(value);
  }

  
  /**
   * dest.bytes must already have at least one byte. Unlike encodeInt, this does not grow the
   * array.
   */
  public static void encodeBoolean(BytesRef dest, boolean value) {
    dest.offset = 0;
    dest.length = BOOLEAN_SIZE;
    dest.bytes[0] = value ? BOOLEAN_TRUE_BYTE : BOOLEAN_FALSE_BYTE;
  }
  
  public static void encodeBoolean(BytesRef dest, Object value) {
    if (value instanceof Boolean) {
      encodeBoolean(dest, ((Boolean) value).booleanValue());
    } else {
      Boolean bool = ObjectUtils.parseBoolean(value);
      if (bool == null) {
        throw new IllegalArgumentException("Value cannot be encoded as a boolean value: " + value);
      } else {
        encodeBoolean(dest, bool.booleanValue());
      }
    }
  }
  
  public static boolean decodeBoolean(BytesRef data) {
    // Reads only the byte at the offset. Any byte other than 'T' or 'F' throws.
    byte b = data.bytes[data.offset];
    if (b == BOOLEAN_TRUE_BYTE) {
      return true;
    } else if (b == BOOLEAN_FALSE_BYTE) {
      return false;
    } else {
      throw new NumberFormatException("Illegal boolean value");
    }
  }

  public static BytesRef encodeInt(int value) {
    BytesRef b = new BytesRef(INT_SIZE);
    encodeInt(b, value);
    return b;
  }

  public static BytesRef encodeFloat(float value) {
    BytesRef b = new BytesRef(INT_SIZE);
    encodeFloat(b, value);
    return b;
  }

  public static BytesRef encodeLong(long value) {
    BytesRef b = new BytesRef(LONG_SIZE);
    encodeLong(b, value);
    return b;
  }

  public static BytesRef encodeDouble(double value) {
    BytesRef b = new BytesRef(LONG_SIZE);
    encodeDouble(b, value);
    return b;
  }

  /**
   * dest is reset to offset 0. The array is only replaced when it is too small.
   */
  public static void encodeInt(BytesRef dest, int value) {
    dest.offset = 0;
    dest.length = INT_SIZE;
    if (dest.bytes.length < INT_SIZE) {
      dest.bytes = new byte[INT_SIZE];
    }

    // SIGNED - we must flip the sign bit because the hardware uses signed integers
    value ^= 0x80000000;

    // Big-endian order after the sign bit is flipped, so the bytes sort as unsigned values in
    // numeric order. For example, -1 encodes as 7F FF FF FF and 0 as 80 00 00 00.
    dest.bytes[3] = (byte) ((value) & 0xff); // Least significant
    dest.bytes[2] = (byte) ((value >>> 8) & 0xff);
    dest.bytes[1] = (byte) ((value >>> 16) & 0xff);
    dest.bytes[0] = (byte) ((value >>> 24) & 0xff); // Most significant
  }

  /**
   * Reads four bytes from the offset and flips the sign bit back. This is the reverse of
   * encodeInt.
   */
  public static int decodeInt(BytesRef data) {
    int offset = data.offset;
    byte[] value = data.bytes;

    // MSB, LSB
    int ret = ((value[offset + 0] & 0xff) << 24)
        | ((value[offset + 1] & 0xff) << 16)
        | ((value[offset + 2] & 0xff) << 8)
        | (value[offset + 3] & 0xff);

    // SIGNED - we must flip the sign bit because the hardware uses signed integers
    return ret ^= 0x80000000;
  }

  public static void encodeLong(BytesRef dest, long value) {
    dest.offset = 0;
    dest.length = LONG_SIZE;
    if (dest.bytes.length < LONG_SIZE) {
      dest.bytes = new byte[LONG_SIZE];
    }

    // SIGNED - we must flip the sign bit because the hardware uses signed integers
    value ^= 0x8000000000000000L;

    // Store most significant first and least significate last so that when binary sorting from the
    // left
    // you get numerical order - least significant wil not have as big an impact
    dest.bytes[7] = (byte) ((value) & 0xffL); // Least significant
    dest.bytes[6] = (byte) ((value >>> 8) & 0xffL);
    dest.bytes[5] = (byte) ((value >>> 16) & 0xffL);
    dest.bytes[4] = (byte) ((value >>> 24) & 0xffL);
    dest.bytes[3] = (byte) ((value >>> 32) & 0xffL);
    dest.bytes[2] = (byte) ((value >>> 40) & 0xffL);
    dest.bytes[1] = (byte) ((value >>> 48) & 0xffL);
    dest.bytes[0] = (byte) ((value >>> 56) & 0xffL); // Most significant
  }

  /**
   * Reads eight bytes from the offset and flips the sign bit back, the reverse of encodeLong.
   */
  public static long decodeLong(BytesRef data) {

    int offset = data.offset;
    byte[] value = data.bytes;

    // MSB, LSB
    long ret = ((value[offset + 0] & 0xffL) << 56)
        | ((value[offset + 1] & 0xffL) << 48)
        | ((value[offset + 2] & 0xffL) << 40)
        | ((value[offset + 3] & 0xffL) << 32)
        | ((value[offset + 4] & 0xffL) << 24)
        | ((value[offset + 5] & 0xffL) << 16)
        | ((value[offset + 6] & 0xffL) << 8)
        | ((value[offset + 7] & 0xffL));

    // SIGNED - we must flip the sign bit because the hardware uses signed integers
    return ret ^= 0x8000000000000000L;

  }

  /**
   * Uses the sortable long bits, so the bytes of a double compare in numeric order as unsigned
   * values.
   */
  public static void encodeDouble(BytesRef dest, double value) {
    encodeLong(dest, doubleToBits(value));
  }

  public static double decodeDouble(BytesRef data) {
    return bitsToDouble(decodeLong(data));
  }

  public static void encodeFloat(BytesRef dest, float value) {
    encodeInt(dest, floatToBits(value));
  }

  public static float decodeFloat(BytesRef data) {
    return bitsToFloat(decodeInt(data));
  }

  public static BytesRef newLongBytesRef() {
    return new BytesRef(LONG_SIZE);
  }

  /**
   * Returns a UTF-8 7-bit safe encoding of the float
   */
  public static String encodeFloat7bit(float value) {
    return encodeInt7bit(floatToBits(value));
  }

  /**
   * Returns a UTF-8 7-bit safe encoding of the int
   */
  public static String encodeInt7bit(int value) {
    // Five 7-bit chars hold 35 bits, which covers all 32. The top char uses only bits 28 to 31 of
    // the flipped value. Each char is at most 0x7F, so it is one byte in UTF-8, and sort order is
    // kept.
    char[] data = new char[INT_SIZE + 1];

    // SIGNED - we must flip the sign bit because the hardware uses signed integers
    value ^= 0x80000000;

    data[4] = (char) (value & 0x7F); // Least significant
    data[3] = (char) ((value >>> 7) & 0x7F);
    data[2] = (char) ((value >>> 14) & 0x7F);
    data[1] = (char) ((value >>> 21) & 0x7F);
    data[0] = (char) ((value >>> 28) & 0x7F); // Most significant
    return new String(data);
  }

  /**
   * Returns a UTF-8 7-bit safe encoding of the long
   */
  public static String encodeLong7bit(long value) {
    // Ten 7-bit chars cover 64 bits. The top char holds only the flipped sign bit, so it is 0 or
    // 1.
    char[] data = new char[LONG_SIZE + 2];

    // SIGNED - we must flip the sign bit because the hardware uses signed integers
    value ^= 0x8000000000000000L;

    // See encodeLong
    data[9] = (char) (value & 0x7FL); // Least significant
    data[8] = (char) ((value >>> 7) & 0x7FL);
    data[7] = (char) ((value >>> 14) & 0x7FL);
    data[6] = (char) ((value >>> 21) & 0x7FL);
    data[5] = (char) ((value >>> 28) & 0x7FL);
    data[4] = (char) ((value >>> 35) & 0x7FL);
    data[3] = (char) ((value >>> 42) & 0x7FL);
    data[2] = (char) ((value >>> 49) & 0x7FL);
    data[1] = (char) ((value >>> 56) & 0x7FL);
    data[0] = (char) ((value >>> 63) & 0x7FL); // Most significant
    return new String(data);
  }

  /**
   * Returns a UTF-8 7-bit safe encoding of the double
   */
  public static String encodeDouble7bit(double value) {
    // This uses the sortable long bits, so the strings compare in the same order as the doubles.
    return encodeLong7bit(doubleToBits(value));
  }
}
