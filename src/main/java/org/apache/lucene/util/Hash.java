package org.apache.lucene.util;

/**
 * Bob Jenkins' lookup3 hash (public domain) over the Unicode code points of a character
 * sequence, each code point taken as one 32-bit word, so a supplementary character hashes as
 * one word rather than two UTF-16 units.
 */
public final class Hash {

  private Hash() {
  }

  /**
   * Returns the 32-bit hash of the code points of s from start (inclusive) to end (exclusive).
   */
  public static int lookup3ycs(final CharSequence s, final int start, final int end, final int initval) {
    // All three words start from the same seed.
    final int[] state = { 0xdeadbeef + initval, 0xdeadbeef + initval, 0xdeadbeef + initval };
    hash(s, start, end, state);
    return state[2];
  }

  /**
   * Returns a 64-bit hash: the low 32 bits of initval seed the first word of the state and the
   * high 32 bits the last, and the result holds the last word low and the second word high.
   */
  public static long lookup3ycs64(final CharSequence s, final int start, final int end, final long initval) {
    final int seed = 0xdeadbeef + (int) initval;
    final int[] state = { seed, seed, seed + (int) (initval >>> 32) };
    hash(s, start, end, state);
    // The last word is masked so its sign does not spill into the high half.
    return (state[2] & 0xFFFFFFFFL) + (((long) state[1]) << 32);
  }

  /**
   * Mixes the code points in groups of three into the state {a, b, c}; the last group, of one
   * to three words, goes through the final mix instead. No code points leave the state as is.
   */
  private static void hash(final CharSequence s, final int start, final int end, final int[] state) {
    int a = state[0];
    int b = state[1];
    int c = state[2];
    int i = start;
    // An empty range leaves the seeded state unchanged.
    while (i < end) {
      // n counts the code points taken into this group, one to three.
      int n = 1;
      int cp = Character.codePointAt(s, i);
      i += Character.charCount(cp);
      a += cp;
      if (i < end) {
        cp = Character.codePointAt(s, i);
        i += Character.charCount(cp);
        b += cp;
        n++;
        if (i < end) {
          cp = Character.codePointAt(s, i);
          i += Character.charCount(cp);
          c += cp;
          n++;
        }
      }
      // A full group is mixed only when more code points follow; the last group goes through the
      // final mix, after which the loop ends.
      if (n == 3 && i < end) {
        // mix(a, b, c)
        a -= c; a ^= Integer.rotateLeft(c, 4);  c += b;
        b -= a; b ^= Integer.rotateLeft(a, 6);  a += c;
        c -= b; c ^= Integer.rotateLeft(b, 8);  b += a;
        a -= c; a ^= Integer.rotateLeft(c, 16); c += b;
        b -= a; b ^= Integer.rotateLeft(a, 19); a += c;
        c -= b; c ^= Integer.rotateLeft(b, 4);  b += a;
      } else {
        // final(a, b, c)
        c ^= b; c -= Integer.rotateLeft(b, 14);
        a ^= c; a -= Integer.rotateLeft(c, 11);
        b ^= a; b -= Integer.rotateLeft(a, 25);
        c ^= b; c -= Integer.rotateLeft(b, 16);
        a ^= c; a -= Integer.rotateLeft(c, 4);
        b ^= a; b -= Integer.rotateLeft(a, 14);
        c ^= b; c -= Integer.rotateLeft(b, 24);
      }
    }
    state[0] = a;
    state[1] = b;
    state[2] = c;
  }
}
