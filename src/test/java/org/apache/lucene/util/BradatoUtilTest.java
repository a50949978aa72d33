/*
 * Pins three utilities to fixed expectations: a lookup3-style string hash that walks code points
 * over a character range, an intersection popcount between two bit arrays with the filter shifted
 * to a bit base, and UTF-8 lead-byte lengths alongside a UTF-8 to UTF-16 conversion. The hash is
 * checked against recorded constants, while the popcount is compared with a bit-by-bit count made
 * in the test.
 */
package org.apache.lucene.util;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class BradatoUtilTest {

  @Test
  public void lookup3OverCodePoints() {
    // Reference values from an independent implementation of lookup3 over code points.
    assertEquals(-559038737, Hash.lookup3ycs("", 0, 0, 0));
    assertEquals(2103777456, Hash.lookup3ycs("a", 0, 1, 0));
    assertEquals(-385396471, Hash.lookup3ycs("abc", 0, 3, 0));
    assertEquals(-1092243950, Hash.lookup3ycs("hello world", 0, 11, 0));
    // The same input with seed 7 instead of 0 gives a different value, so the seed feeds the hash
    // state.
    assertEquals(-2031506944, Hash.lookup3ycs("hello world", 0, 11, 7));
    // A supplementary character is one code point, not two UTF-16 units.
    assertEquals(113215394, Hash.lookup3ycs("x\uD83D\uDE00y", 0, 4, 0));
    // The 64-bit seed packs 9 into the upper 32 bits and 5 into the lower 32.
    assertEquals(4531591471573833560L, Hash.lookup3ycs64("x\uD83D\uDE00y", 0, 4, (9L << 32) | 5L));
    assertEquals(7249958175994183317L, Hash.lookup3ycs64("hello world", 0, 11, (9L << 32) | 5L));
    // Only the given range is hashed.
    assertEquals(Hash.lookup3ycs("abc", 0, 3, 0), Hash.lookup3ycs("[abc]", 1, 4, 0));
  }

  @Test
  public void popIntersectAtUnalignedBase() {
    // A fixed seed keeps the random words, and so any failure, reproducible.
    Random random = new Random(42);
    long[] bits = new long[5];
    long[] filter = new long[3];
    for (int i = 0; i < bits.length; i++) {
      bits[i] = random.nextLong();
    }
    for (int i = 0; i < filter.length; i++) {
      filter[i] = random.nextLong();
    }
    // Bases 5, 70, 130 and 200 are not multiples of 64, so each filter word straddles two words of
    // bits; with base 200 the filter runs past the 320 bits, and that tail counts as zero.
    for (int base : new int[] { 0, 5, 64, 70, 130, 200 }) {
      long expected = 0;
      for (int x = 0; x < filter.length * 64; x++) {
        int bit = base + x;
        // Java masks long shift distances to six bits, so 1L << bit selects bit % 64 inside word
        // bit >>> 6.
        boolean inBits = bit < bits.length * 64 && (bits[bit >>> 6] & (1L << bit)) != 0;
        boolean inFilter = (filter[x >>> 6] & (1L << x)) != 0;
        if (inBits && inFilter) {
          expected++;
        }
      }
      assertEquals("base " + base, expected, BradatoBitUtil.pop_intersect(bits, filter, base));
    }
    // A word range of the filter: word 1 alone stands for bits 70 + 0..63.
    long expected = BradatoBitUtil.pop_intersect(bits, new long[] { filter[1] }, 70);
    // Passing word range 1, 1 must give the same count as a one-word filter holding filter[1] at
    // base 70.
    assertEquals(expected, BradatoBitUtil.pop_intersect(bits, filter, 70, 1, 1));
  }

  @Test
  public void utf8CodeLengths() {
    assertEquals(1, BradatoUnicodeUtil.UTF8_CODE_LENGTH['a']);
    // Lead bytes 0xC3, 0xE4 and 0xF0 begin two-, three- and four-byte sequences, and an ASCII byte
    // stands alone.
    assertEquals(2, BradatoUnicodeUtil.UTF8_CODE_LENGTH[0xC3]);
    assertEquals(3, BradatoUnicodeUtil.UTF8_CODE_LENGTH[0xE4]);
    assertEquals(4, BradatoUnicodeUtil.UTF8_CODE_LENGTH[0xF0]);
    char[] out = new char[8];
    byte[] utf8 = new BytesRef("h\u00e9\uD83D\uDE00").bytes;
    // The string encodes as 1 + 2 + 4 = 7 UTF-8 bytes and decodes to 1 + 1 + 2 = 4 UTF-16 chars,
    // since the supplementary character needs a surrogate pair; the bytes array may be longer than
    // 7, hence the explicit bound.
    assertEquals(4, BradatoUnicodeUtil.UTF8toUTF16(utf8, 0, 7, out));
  }
}
