package org.apache.lucene.util;

/**
 * Counts the bits two bit sets share when the second is aligned to a base position of the
 * first, which need not fall on a word boundary.
 */
public final class BradatoBitUtil {

  private BradatoBitUtil() {
  }

  /**
   * Returns the number of bits set in both bits and filter, where bit x of filter stands for bit
   * base + x of bits.
   */
  public static long pop_intersect(final long[] bits, final long[] filter, final int base) {
    return pop_intersect(bits, filter, base, 0, filter.length);
  }

  /**
   * Returns the number of bits set in both bits and the words filter[offset] to
   * filter[offset + length - 1], where bit x of that range stands for bit base + x of bits.
   * Words past the end of bits count as empty.
   */
  public static long pop_intersect(final long[] bits, final long[] filter, final int base, final int offset, final int length) {
    // Example: base 70 gives first word 1 and shift 6, so each filter word meets bits 6-63 of
    // bits[i] and bits 0-5 of bits[i + 1].
    final int shift = base & 0x3f;
    final int first = base >>> 6;
    long count = 0;
    for (int x = 0; x < length; x++) {
      final int i = first + x;
      // Filter words beyond the end of bits contribute nothing.
      if (i >= bits.length) {
        break;
      }
      long word = bits[i] >>> shift;
      // Skipped for shift 0, since a long shifted by 64 is shifted by 0 in Java and would OR the
      // whole next word in.
      if (shift != 0 && i + 1 < bits.length) {
        word |= bits[i + 1] << (64 - shift);
      }
      count += Long.bitCount(word & filter[offset + x]);
    }
    return count;
  }
}
