package com.bradato.lucene.util;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.lucene.util.BytesRef;

/**
 * DecimalRegister supports efficiently reading and writing decimal
 * values that can be encoded and stored in a BytesRef.  A 2 byte header
 * is stored along with the digits themselves.  The header is a 14-bit
 * value split into two 7-bit bytes.  The 3 most significant bits
 * determine the type of value and the low 11 bits store the exponent
 * (inverted for negative values).
 * <ul>
 *  <li>001 -- Negative value with non-negative exponent.</li>
 *  <li>010 -- Negative value with negative exponent.</li>
 *  <li>011 -- Zero.</li>
 *  <li>100 -- Positive value with negative exponent.</li>
 *  <li>101 -- Positive value with non-negative exponent.</li>
 * </ul>
 *
 * The actual digits themselves are packed two per byte (values 0-99)
 * in a big-endian format with the digits flipped for negative values
 * so that byte-wise comparisons will sort in numerical order.  Negative
 * values end with an extra terminating byte.
 */
public final class DecimalRegister {

  public static final String MIN_TERM_STRING = "";
  /**
   * Two bytes of 0x7F sort after every valid header, so this string bounds all encoded terms from
   * above; the empty string sorts before them all.
   */
  public static final String MAX_TERM_STRING = "\177\177";

  private static final byte[] DEFAULT_BYTES = new byte[0];
  // lookup tables for the ones and tens digit of the values 0-99
  private static final byte[] ONES = new byte[100];
  private static final byte[] TENS = new byte[100];
  /**
   * Holds the 19 digits of the magnitude of Long.MIN_VALUE, which cannot be negated into a
   * positive long.
   */
  private static final byte[] MIN_LONG = new byte[19];

  static {
    for (int i = 0; i < 100; i++) {
      ONES[i] = (byte) (i % 10);
      TENS[i] = (byte) (i / 10);
    }

    // set up the digits for a minimum long
    String minlong = "9223372036854775808";
    for (int i = 0; i < minlong.length(); i++)
      MIN_LONG[i] = (byte) (minlong.charAt(i) & 0x0f);
  }

  /** Divide and truncate to the required scale without increasing the precision to compute the division. */
  public static BigDecimal divide(BigDecimal num, BigDecimal div, int scale) {
    // ROUND_DOWN truncates toward zero, so 7 / 2 at scale 0 gives 3 and -7 / 2 gives -3.
    return num.divide(div, scale, BigDecimal.ROUND_DOWN);
  }

  /** Compute the remainder and then truncate to the required scale without needing to use the same precision during computation. */
  public static BigDecimal remainder(BigDecimal num, BigDecimal div, int scale) {
    return num.remainder(div).setScale(scale, BigDecimal.ROUND_DOWN);
  }

  /**
   * Digits are kept one per byte, most significant first; only the first 'digits' entries are
   * meaningful and the array is reused and grown, never shrunk.
   */
  private byte[] unpacked = DEFAULT_BYTES;
  private int digits = 0;
  /**
   * Exponent is the power of ten of the first digit, so 1234 is stored as digits 1,2,3,4 with
   * exponent 3.
   */
  private int exponent = 0;
  private int sign = 0;

  /** Round (in place) to the given scale. */
  public void round(int scale) {
    // Digits kept are those at powers exponent down to -scale; for 12.345 (exponent 1) at scale 2
    // this gives 4 digits, 1234.
    int numDigits = exponent + scale + 1; // calculate the new digit count

    // The value is less than 10^(-scale), round it to zero
    if (numDigits < 0) {
      // Zero is always normalized to a positive sign with zero exponent, matching the single zero
      // header.
      sign = 1; // clear the sign
      digits = 0; // no nonzero values
      exponent = 0; // clear the exponent
    }

    // round the number
    else if (digits > numDigits)
    {
      digits = numDigits;
      // Looks at the first dropped digit, which is still in the array; 5 or more rounds half up in
      // magnitude.
      if ((unpacked[digits] & 0xF) >= 5)
      {
        // rounding is needed, carry
        int carry = 1;
        for (int index = digits - 1; index >= 0 && carry == 1; --index)
        {
          int digit = unpacked[index] & 0xF;
          if (digit != 9)
          {
            unpacked[index] = (byte)(digit + 1);
            carry = 0;
          }
          else
          {
            unpacked[index] = 0;
          }
        }

        // handle overflow
        if (carry == 1)
        {
          // Every kept digit was 9, so the value becomes the next power of ten, such as 999.6
          // rounding to 1000.
          exponent++;
          // The shift writes into index 'digits', which exists because at least one digit was
          // dropped before the carry.
          rightShift();
          unpacked[0] = 1;
        }

      }

      // trim trailing zeros
      stripTrailingZeros();
      // a value rounded away to nothing is zero, normalized to the single zero form
      if (digits == 0)
      {
        sign = 1;
        exponent = 0;
      }
    }
  }

  /**
   * Rounds first, then rejects values whose integer digits exceed precision minus scale, so 123.4
   * fails for (4,2).
   */
  public void setPrecision(int precision, int scale)
  {
    round(scale);
    if ((exponent + 1) > (precision - scale))
      throw new ArithmeticException("Overflow: " + toString() + " exceeds (" + precision + "," + scale + ")");
  }

  private void rightShift()
  {
    for (int i = digits; i > 0; --i)
    {
      unpacked[i] = unpacked[i - 1];
    }
    ++digits;
  }

  private void stripTrailingZeros()
  {
    while (digits > 0 && unpacked[digits-1] == 0) digits--;
  }

  public void setValue(Object val, int precision, int scale)
  {
    setValue(val);
    setPrecision(precision, scale);
  }

  public void setValue(Object val)
  {
    if (val instanceof Double) {
      setValue(((Double)val).doubleValue());
    }
    else if (val instanceof Float) {
      setValue(((Float)val).floatValue());
    }
    else if (val instanceof Integer) {
      setValue(((Integer)val).intValue());
    }
    else if (val instanceof Long) {
      setValue(((Long)val).longValue());
    }
    else if (val instanceof BigDecimal) {
      setValue((BigDecimal)val);
    }
    else if (val instanceof BigInteger) {
      setValue((BigInteger)val);
    }
    else if (val == null) {
      throw new NumberFormatException("For input: null");
    }
    else {
      setValue(val.toString());
    }
  }

  public void setValue(BigDecimal val)
  {
    setValue(val.toString());
  }

  public void setValue(BigInteger val)
  {
    setValue(val.toString());
  }

  public void setValue(float val)
  {
    if (Float.isNaN(val))
      throw new NumberFormatException("For input float: NaN");
    else if (Float.isInfinite(val))
      throw new NumberFormatException("For input float: " + Double.toString(val));
    setValue(Float.toString(val));
  }
  
  public void setValue(double val)
  {
    if (Double.isNaN(val))
      throw new NumberFormatException("For input double: NaN");
    else if (Double.isInfinite(val))
      throw new NumberFormatException("For input double: " + Double.toString(val));
    setValue(Double.toString(val));
  }

  public void setValue(int val)
  {
    setValue((long)val);
  }

  public void setValue(long val)
  {
    // set the sign and exponent
    digits = exponent = 0;
    sign = 1;

    // minimum value is a special case
    if (val == Long.MIN_VALUE) {
      sign = -1;
      digits = MIN_LONG.length;
      exponent = digits - 1;

      // expand storage if needed
      if (unpacked.length < digits) {
        unpacked = new byte[digits];
      }

      // copy in the digits
      System.arraycopy(MIN_LONG, 0, unpacked, 0, MIN_LONG.length);
    }

    // value is zero
    else if (val == 0L) {
      // everything's already cleared, just return
    }

    // we have a nonzero value
    else {
      if (val < 0L) {
        sign = -1;
        val = -val;
      }

      // the exact number of digits we need
      digits = countDigits(val);
      exponent = digits - 1;

      // expand storage if needed
      if (unpacked.length < digits) {
        unpacked = new byte[digits];
      }

      // pull the digits off two at a time using 'long'
      // operations while the value exceeds the int range
      int cursor = digits; 
      // Values above the int range take long division; once below it the cheaper int loop takes
      // over.
      while (val > Integer.MAX_VALUE) {
        long d1 = val / 100;
        // m is the last two decimal digits, 0 to 99, used to index the digit tables.
        int m = (int)(val - d1 * 100);
        unpacked[--cursor] = ONES[m];
        unpacked[--cursor] = TENS[m];
        val = d1;
      }

      // pull the digits off two at a time
      // using 'int' operations to gain performance.
      int v2 = (int)val;
      while (v2 > 9) {
        int d2 = v2 / 100;
        int m = v2 - d2 * 100;
        unpacked[--cursor] = ONES[m];
        unpacked[--cursor] = TENS[m];
        v2 = d2;
      }

      // handle the last digit, if needed
      if (v2 != 0) {
        unpacked[--cursor] = ONES[v2];
      }

      // clean up any trailing zeros
      stripTrailingZeros();
    }
  }

  /**
   * Parse a string representation of a decimal number.
   */
  public void setValue(CharSequence str) {
    final int length = str.length();

    // empty values are not allowed
    if (length == 0)
      throw new NumberFormatException("For input string: \"\"");

    // scan the string
    int cursor = 0;
    boolean decimalPoint = false;
    int postPointDigits = 0;

    // store the digits
    digits = 0;

    // default to a positive value and zero exponent
    sign = 1;
    exponent = 0;

    // expand storage if needed
    if (unpacked.length < length) {
      unpacked = new byte[length];
    }

    // check for a sign
    char ch = str.charAt(0);
    if (ch == '+') {
      // positive is the default -- just increment up
      sign = 1;
      ++cursor;
    }
    else if (ch == '-')
    {
      // set the sign and step past it
      sign = -1;
      ++cursor;
    }

    // skip leading zeros and the decimal point
    for ( ; cursor < length; ++cursor)
    {
      ch = str.charAt(cursor);
      if (ch == '.')
      {
        if (decimalPoint)
          throw new NumberFormatException("For input string: \"" + str + "\"");

        decimalPoint = true;
      } else if (ch == '0') {
        if (decimalPoint)
          ++postPointDigits;
      }
      else break;
    }

    // only pay attention to the digits
    for ( ; cursor < length; ++cursor)
    {
      ch = str.charAt(cursor);


      // the decimal point only occurs one time
      if (ch == '.')
      {
        if (decimalPoint)
          throw new NumberFormatException("For input string: \"" + str + "\"");

        decimalPoint = true;
      }

      else
      {
        // only digits are allowed from this point forward
        int digit = Character.digit(ch, 10);
        // Character.digit returns -1 for non-digits; the first such character ends the mantissa
        // and must be an exponent marker.
        if (digit >= 10 || digit <= -1)
          break;

        // add the digit
        if (decimalPoint)
          ++postPointDigits;
        unpacked[digits++] = (byte)(digit);
      }
    }

    // parse the exponent, if there is one
    if (cursor < length)
    {
      // at this point we know it can only be an exponent
      ch = str.charAt(cursor);
      if (ch != 'e' && ch != 'E')
        throw new NumberFormatException("For input string: \"" + str + "\"");

      // check for an exponent sign
      int esign = 1;
      if (++cursor >= length)
        throw new NumberFormatException("For input string: \"" + str + "\"");
      ch = str.charAt(cursor);
      if (ch == '-')
      {
        esign = -1;
      ++cursor;
      }
      else if (ch == '+')
      {
        ++cursor;
      }

      if (cursor >= length)
        throw new NumberFormatException("For input string: \"" + str + "\"");

      // parse the numeric exponent value
      do
      {
        int digit = Character.digit(str.charAt(cursor), 10);
        if (digit <= -1 || digit >= 10)
          throw new NumberFormatException("For input string: \"" + str + "\"");

        // assume the exponent can reasonably fit into an integer value
        exponent = exponent * 10 + digit;
      }
      while (++cursor < length);

      // apply the sign
      exponent = esign * exponent;
    }

    // trim any trailing zeros
    while (digits > 0 && unpacked[digits-1] == 0)
    {
      --digits;
      --postPointDigits;
    }

    // apply the actual exponent here
    exponent += digits - postPointDigits - 1;

    // vaidate that the exponent is still within the allowed value
    if (exponent > 2047 || exponent < -2048)
      throw new NumberFormatException("For input string: \"" + str + "\"");

    // normalize zero sign
    if (digits == 0)
    {
      sign = 1;
      exponent = 0;
    }
  }

  public void setValue(BytesRef bytes)
  {
    setValue(bytes.bytes, bytes.offset, bytes.length);
  }

  public void setValue(byte[] bytes, int offset, int length)
  {
    // pull the header information
    int znbits = (((bytes[offset + 0] & 0x7F) << 7) | (bytes[offset + 1] & 0x7F));

    // get the sign and exponent
    switch (znbits >>> 11)
    {
    case 1: sign = -1; exponent = ~znbits & EXPONENT_MASK; break;
    // For a negative value with a negative exponent the low 11 bits are complemented and the
    // result sign-extended back to a negative int.
    case 2: sign = -1; exponent = ~(znbits & EXPONENT_MASK); break;
    case 3: sign = 1; exponent = 0; break;
    // Positive values with a negative exponent keep the raw low 11 bits; OR-ing the upper bits
    // restores the negative int.
    case 4: sign = 1; exponent = 0xFFFFF800 | (znbits & EXPONENT_MASK); break;
    case 5: sign = 1; exponent = (znbits & EXPONENT_MASK); break;
    default: throw new NumberFormatException("For BytesRef: ");
    }

    // handle the value
    int startOffset = offset + 2;
    // Negative terms end with one terminator byte that holds no digits.
    int endOffset = sign < 0 ? (offset + length - 1) : (offset + length);

    // Each byte holds two digits, so an odd digit count leaves a trailing zero that the strip
    // below removes.
    digits = (endOffset - startOffset) * 2;

    // expand storage as needed
    if (unpacked.length < digits) {
      unpacked = new byte[digits];
    }

    // unpack the digits
    for (int i = startOffset, uop = 0; i < endOffset; ++i, uop += 2) {
      int cent = bytes[i] & 0xFF;
      unpacked[uop] = (byte)(cent / 10);
      unpacked[uop + 1] = (byte)(cent % 10);
    }

    // flip the sign as needed
    if (sign < 0) {
      for (int i = 0; i < digits; ++i) {
        unpacked[i] = (byte)(9 - (unpacked[i] & 0x0F));
      }
    }

    // clean up any trailing zeros
    while (digits > 0 && unpacked[digits-1] == 0) digits--;
  }

  public BytesRef toBytesRef()
  {
    // calculate the byte array length
    int length = ((digits + 1) / 2) + 2;
    if (sign < 0) ++length;

    // calculate the bytes
    BytesRef term = new BytesRef(length);
    term.offset = 0;
    term.length = length;
    encodeBytesRef(term);
    return term;
  }

  public BytesRef toBytesRef(BytesRef dest)
  {
    // calculate the byte array length
    int length = ((digits + 1) / 2) + 2;
    if (sign < 0) ++length;

    // make space if needed
    if (dest.bytes.length < length) {
      dest.bytes = new byte[length];
    }

    // update the destination
    dest.offset = 0;
    dest.length = length;

    // calculate the bytes
    encodeBytesRef(dest);
    return dest;
  }

  private void encodeBytesRef(BytesRef term)
  {
    // compute the sign bits for the header
    int znbits = signbits();

    // encode the header into two 7-bit bytes
    term.bytes[0] = (byte)(znbits >>> 7);
    term.bytes[1] = (byte)(znbits & 0x7F);

    // pack the digits 2 at a time
    for (int i = 0; i < digits; i += 2) {
      int index = 2 + (i / 2);
      int digit = unpacked[i] & 0xF;
      term.bytes[index] = (byte)(digit * 10);
    }

    // add the 2nd packed-group, if needed
    for (int i = 1; i < digits; i += 2) {
      int index = 2 + (i / 2);
      int digit = unpacked[i] & 0xF;
      term.bytes[index] = (byte)(digit + (term.bytes[index] & 0xFF));
    }

    // flip the digits if the sign is negative
    if (sign < 0) {
      // Flipping each digit pair to 99 minus itself makes larger magnitudes sort lower, matching
      // numeric order for negatives.
      for (int i = 2; i < term.length - 1; ++i) {
        term.bytes[i] = (byte)(99 - (term.bytes[i] & 0xFF));
      }

      // ensure the final byte in the array is the largest possible value
      term.bytes[term.length-1] = (byte)100;
    }    
  }

  private static final int BCD_MASK = 0x000F;
  private static final int SIGN_BIT_0 = 0x2000;
  private static final int SIGN_BIT_1 = 0x1000;
  private static final int SIGN_BIT_2 = 0x0800;
  private static final int EXPONENT_MASK = 0x07FF;

  private int signbits()
  {
    if (digits == 0)
    {
      // zero values are categorized separately for all numbers
      return SIGN_BIT_1 | SIGN_BIT_2;
    }

    // Within each negative class the exponent is complemented, so larger magnitudes get smaller
    // headers and sort first.
    if (sign < 0 && exponent > -1)
    {
      // negative value, non-negative exponent
      return (~exponent & EXPONENT_MASK) | SIGN_BIT_2;
    }

    if (sign < 0)
    {
      // negative value, negative exponent
      return (~exponent & EXPONENT_MASK) | SIGN_BIT_1;
    }

    if (exponent < 0)
    {
      // positive value, negative exponent
      return SIGN_BIT_0 | (exponent & EXPONENT_MASK);
    }

    // positive value, non-negative exponent
    return SIGN_BIT_0 | SIGN_BIT_2 | (exponent & EXPONENT_MASK);
  }

  protected static final char[] CHAR_DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

  private char[] toCharArray()
  {
    // compute the number of chars needed for the scientific notation
    int length = digits;
    if (digits > 1) ++length;
    if (sign < 0) ++length;
    int enorm = exponent;
    if (exponent < 0) {
      ++length;
      enorm = -exponent;
    }
    if (enorm != 0) length += 1 + countDigits(enorm);

    // allocate the char array    
    char[] chars = new char[length];
    int cursor = 0;

    // the sign
    if (sign < 0) chars[cursor++] = '-';

    // the digits
    chars[cursor++] = CHAR_DIGITS[unpacked[0] & 0xF];
    if (digits > 1)
    {
      // write the rest of the digits & the decimal point
      chars[cursor] = '.';
      for (int i = 1; i < digits; ++i)
      {
        chars[cursor + i] = CHAR_DIGITS[unpacked[i] & 0xF];
      }
      cursor += digits;
    }

    // write the exponent
    if (exponent != 0)
    {
      chars[cursor] = 'e';
      if (exponent < 0) {
        chars[cursor + 1] = '-';
      }

      // convert any digits we need
      cursor = chars.length;
      while (enorm > 0)
      {
        chars[--cursor] = CHAR_DIGITS[enorm % 10];
        enorm /= 10;
      }
    }
    return chars;
  }

  public BigDecimal toBigDecimal()
  {
    // With no digits unpacked[0] is not meaningful, so zero is returned directly.
    return digits == 0 ? BigDecimal.ZERO : new BigDecimal(toCharArray());
  }

  @Override
  public String toString()
  {
    return digits == 0 ? "0" : new String(toCharArray());
  }

  // how many digits are in a long value?
  protected static int countDigits(long value) {
    long d = 10L;
    // Returns the decimal digit count of a non-negative value, up to 19 for the largest long.
    for (int i = 1; i < 19; ++i) {
      if (value < d) return i;
      d *= 10;
    }
    return 19;
  }

  public static BigDecimal pow(BigDecimal a, BigDecimal b) {
    return pow(a, b, a.scale());
  }

  public static BigDecimal pow(BigDecimal a, BigDecimal b, int scale) {
    // we can only use BigDecimal.pow if it is an integer value
    BigDecimal whole = b.setScale(0, BigDecimal.ROUND_FLOOR);
    try
    {
      // we need the int for testing the range
      int wholeInt = whole.intValueExact();
      // BigDecimal.pow accepts exponents only from 0 to 999999999; negative or larger whole parts
      // fall back to Math.pow.
      if (wholeInt >= 0 && wholeInt <= 999999999)
      {
        // we have a valid whole number between [0, 999999999], so a^b
        // is decomposed into a^whole * a^(b - whole): BigDecimal.pow for
        // the whole part and Math.pow for the fractional remainder.
        double fractionalPower = Math.pow(a.doubleValue(), b.subtract(whole).doubleValue());
        // Double.toString keeps the shortest decimal form of the double rather than its full
        // binary expansion.
        BigDecimal pow = a.pow(wholeInt).multiply(new BigDecimal(Double.toString(fractionalPower)));
        return pow.setScale(scale, BigDecimal.ROUND_DOWN);
      }
    }
    catch (ArithmeticException ae)
    {
      // not a valid whole number for BigDecimal.pow
    }

    // use the simple Math.pow if it is outside the allowed range
    // and we already know that we can't do it with BigDecimal
    return new BigDecimal(Double.toString(Math.pow(a.doubleValue(), b.doubleValue()))).setScale(scale, BigDecimal.ROUND_DOWN);
  }
}
