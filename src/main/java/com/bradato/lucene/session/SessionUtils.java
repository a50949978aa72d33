package com.bradato.lucene.session;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/** Shared utility methods. */
final class SessionUtils
  {
    private SessionUtils() 
      {
      }
    /**
     * Store an long as variable length sequence of bytes. Smaller values
     * encode into fewer bytes.
     * @param data Buffer to write value into.
     * @param value Value to encode.
     */
    public static void putVLong(final ByteBuffer data, long value) 
      {
        // Emits 7 bits per byte, low bits first, with the high bit set on every byte but the last.
        // The unsigned shift makes negative values end after ten bytes; e.g. 300 becomes 0xAC
        // 0x02.
        while ((value & ~0x7F) != 0)
          { data.put((byte)((value & 0x7F) | 0x80)); value >>>= 7; }
        data.put((byte)value);
      }
    private static final long VLONG_MASK = 0x7F;
    /**
     * Assume a variable length seqence of bytes contains a long encoded as they would
     * be by {@link #putVLong},extract the value.
     * @param data Buffer to read from.
     * @return value encoded in variable length bytes.
     * @throws BufferUnderflowException No more data in the buffer.
     */
    public static long getVLong(final ByteBuffer data) 
      {
        // A non-negative byte has its high bit clear and ends the sequence, so values 0..127 take
        // one byte.
        byte b = data.get();
        if (b >= 0) return b;
        long value = (b & VLONG_MASK);
        
        b = data.get();
        value |= ((b & VLONG_MASK) << 7);
        if (b >= 0) return value;
        
        b = data.get();
        value |= ((b & VLONG_MASK) << 14);
        if (b >= 0) return value;

        b = data.get();
        value |= ((b & VLONG_MASK) << 21);
        if (b >= 0) return value;
        
        b = data.get();
        value |= ((b & VLONG_MASK) << 28);
        if (b >= 0) return value;
        
        b = data.get();
        value |= ((b & VLONG_MASK) << 35);
        if (b >= 0) return value;
        
        b = data.get();
        value |= ((b & VLONG_MASK) << 42);
        if (b >= 0) return value;
        
        b = data.get();
        value |= ((b & VLONG_MASK) << 49);
        if (b >= 0) return value;
        
        // At most nine bytes are read, covering 63 bits, so a sequence longer than that, including
        // a negative value from putVLong, ends in IllegalStateException.
        b = data.get();
        value |= ((b & VLONG_MASK) << 56);
        if (b >= 0) return value;
        throw new IllegalStateException();
      }
    /**
     * Encode the value in a buffer as variable length bytes.
     *
     * @param data Buffer to written value one.
     * @param value The value.
     */
    public static void putVInt(final ByteBuffer data, int value) 
      {
        // The count of leading one bits in the first byte gives the total length, and the rest of
        // that byte holds the high bits of the value. For example, 300 (0x12C) fits in 14 bits and
        // is written as 0x81 0x2C.
        if ((value & ~0x7F) == 0) {
          data.put((byte) value);
        }
        else if ((value & ~0x3FFF) == 0) {
          data.put((byte) (value>>8 | 0x80));  // 2 bytes
          data.put((byte) (value & 0xFF));
        }
        else if ((value & ~0x1FFFFF) == 0) {
          data.put((byte) (value>>16 | 0xC0));  // 3 bytes
          data.put((byte) ((value>>8)&0xFF));
          data.put((byte) (value & 0xFF));
        }
        else if ((value & 0xF0000000) == 0) {
          data.put((byte) (value>>24 | 0xE0));  // 4 bytes
          data.put((byte) ((value>>16)&0xFF));
          data.put((byte) ((value>>8)&0xFF));
          data.put((byte) (value & 0xFF));
        }
        else { // 5 bytes
          // The 0xF0 prefix carries no value bits; all 32 bits follow in four bytes, high byte
          // first.
          data.put((byte) 0xf0);
          data.put((byte) (value>>24));
          data.put((byte) ((value>>16)&0xFF));
          data.put((byte) ((value>>8)&0xFF));
          data.put((byte) (value & 0xFF));
        }
      }
    /**
     * Read the next variable length integer from the buffer. Requires that {@link #putVInt} was already
     * called on the buffer to prepare it.
     *
     * @param data The buffer.
     * @return The next value.
     * @throws java.nio.BufferUnderflowException Stream length exceeds data end.
     */
    public static int getVInt(final ByteBuffer data) 
      {
        final int c0 = data.get() & 0xFF;
        // The top nibble of the first byte selects the length: 0-7 one byte, 8-11 two, 12-13
        // three, 14 four, 15 five. Every nibble is handled, so the final throw is never reached.
        switch(c0>>4)
          {
          case 15: return ((data.get() & 0xFF)<<24) |
                       ((data.get() & 0xFF)<<16) |
                       ((data.get() & 0xFF)<<8) | 
                       (data.get() & 0xFF);
          case 14: return ((c0 & 0x0F)<<24) |
                       ((data.get() & 0xFF)<<16) |
                       ((data.get() & 0xFF)<<8) | 
                       (data.get() & 0xFF);
          case 13:
          case 12: return ((c0 & 0x1F)<<16) |
                       ((data.get() & 0xFF)<<8) | 
                       (data.get() & 0xFF);
          case 11:
          case 10:
          case 9:
          case 8: return ((c0 & 0x3F)<<8) | 
                      (data.get() & 0xFF);
          case 7:
          case 6:
          case 5:
          case 4:
          case 3:
          case 2:
          case 1:
          case 0: return c0;
          }
        throw new IllegalStateException();
      }
    /**
     * Encode a string. The length of the string is stored first and then
     * characters are encoded as variable length ints. 
     * 
     * @param data Buffer to store string.
     * @param value String to encode.
     */
    public static void putString(final ByteBuffer data, final CharSequence value) 
      { putString(data, value, 0, value.length()); }
    /**
     * Encode a sub string.  The length of the string is stored first and then
     * characters are encoded as variable length ints. 
     * 
     * @param data Buffer to store string.
     * @param value String to encode.
     * @param startIndex offset of first character to encode.
     * @param endIndex one past the last character to encode.
     */
    public static void putString(final ByteBuffer data, final CharSequence value, final int startIndex, final int endIndex) 
      {
        // The length comes first so that getString can size its builder. Each char takes 1 to 3
        // bytes, because a char fits in 16 bits.
        putVInt(data, endIndex - startIndex);
        for(int i = startIndex; i < endIndex; i++)
          { putVInt(data, value.charAt(i)); }
      }
    /**
     * Read a string previously encoded using {@link #putString(ByteBuffer, CharSequence, int, int)}
     * @param data Buffer to read from.
     * @return string encoded in buffer.
     * @throws java.nio.BufferUnderflowException not enough characters to complete encoding.
     */
    public static String getString(final ByteBuffer data) 
      {
        int length = getVInt(data);
        StringBuilder buffer = new StringBuilder(length);
        for(int i = 0; i < length; i++)
          { buffer.append((char)getVInt(data)); }
        return buffer.toString();
      }
    /**
     * Read a string and append in the buffer. On underflow the buffer is restored
     * to its previous length.
     *
     * @param data Buffer to read from.
     * @param buffer Builder the characters are appended to.
     * @throws java.nio.BufferUnderflowException Stream length exceeds data end.
     * @see #putString(java.nio.ByteBuffer, java.lang.CharSequence)
     */
    public static void getString(final ByteBuffer data, StringBuilder buffer) 
      {
        // The builder is cut back to its length before the read, so a truncated string never
        // leaves partial characters in it.
        final int mark = buffer.length();
        try
          {
            int length = getVInt(data);
            for(int i = 0; i < length; i++)
              { buffer.append((char)getVInt(data)); }
          }
        catch(BufferUnderflowException thrown)
          { 
            buffer.setLength(mark); 
            throw thrown;
          }
      }
    /**
     * Parse a URI and return null if the URI is malformed.
     * @param uri String to parse into a URI.
     * @return resolved URI, null on error.
     */
    public static URI resolve(final String uri) 
      {
        // Returns null for any syntax error and for runtime failures such as a null argument.
        try
          { return new URI(uri); }
        catch (URISyntaxException ignore)
          { return null; }
        catch(RuntimeException assumeNull)
          { return null; }
      }
  }
