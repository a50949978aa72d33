package org.apache.lucene.util;

/**
 * UTF-8 helpers, giving access to the lead-byte length table that {@link UnicodeUtil} keeps
 * package-private.
 */
public final class BradatoUnicodeUtil {

  /**
   * The number of bytes of the UTF-8 sequence a lead byte (0-255) starts; bytes that cannot
   * start a sequence map to a value outside 1-4.
   */
  public static final int[] UTF8_CODE_LENGTH = UnicodeUtil.utf8CodeLength;

  private BradatoUnicodeUtil() {
  }

  /**
   * Decodes length UTF-8 bytes from offset into out, which must hold at least length chars, and
   * returns the number of chars written.
   */
  public static int UTF8toUTF16(final byte[] utf8, final int offset, final int length, final char[] out) {
    // Each byte gives at most one char, hence out must hold length chars; multi-byte sequences
    // make the count smaller.
    return UnicodeUtil.UTF8toUTF16(utf8, offset, length, out);
  }
}
