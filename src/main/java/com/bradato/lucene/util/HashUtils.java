package com.bradato.lucene.util;

import org.apache.lucene.util.BytesRef;

/**
 * Provides common hash-related functionality
 * such as the MurmurHash implementation. 
 */
public final class HashUtils {
  
  /**
   * Standard 32-bit MurmurHash3 block constants.
   */
  private static final int MURMUR_C1 = 0xcc9e2d51;
  private static final int MURMUR_C2 = 0x1b873593;
  private static final int MURMUR_R1 = 15;
  private static final int MURMUR_R2 = 13;
  private static final int MURMUR_M = 5;
  private static final int MURMUR_N = 0xe6546b64;
  
  private HashUtils() {}
  
  /**
   * Decodes 1-3 bytes into an int for MurmurHash calculations. 
   * @param bytes the byte array to decode
   * @param offset the offset into the byte array
   * @param length the number of bytes to read for this decoding 
   * @return the decoded integer, or 0 if length is 0
   * @throws IllegalArgumentException if length is not between 0 and 3.
   */
  public static int murmurDecode(byte[] bytes, int offset, int length) {
    int k = 0;
    switch (length) {
      case 0:
        return 0;
      case 1:
        // Tail bytes are packed with the first byte highest. Example: bytes 0x01 0x02 become
        // 0x0102.
        k = bytes[offset] & 0xff;
        break;
      case 2:
        k = ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
        break;
      case 3:
        k = (bytes[offset] & 0xff) << 16 | (bytes[offset + 1] & 0xff) << 8 | (bytes[offset + 2] & 0xff);
        break;
      default:
        // Any length above 3, or below 0, is rejected.
        throw new IllegalArgumentException("Length must be 1 - 3");
    }
    
    k *= MURMUR_C1;
    k = Integer.rotateLeft(k, MURMUR_R1);
    k *= MURMUR_C2;
    
    return k;
  }

  /**
   * Performs a murmur hash on the specified long value.
   * @param l the long to hash
   * @param seed a seed for hashing
   * @return the hash
   */
  public static int murmur(long l, int seed) {
    int h = seed;
    // The long is hashed as two 32-bit blocks, high half first.
    int k1 = (int)(l >>> 32);
    int k2 = (int)l;
    
    k1 *= MURMUR_C1;
    k1 = Integer.rotateLeft(k1, MURMUR_R1);
    k1 *= MURMUR_C2;

    h ^= k1;
    h = Integer.rotateLeft(h, MURMUR_R2);
    h = h * MURMUR_M + MURMUR_N;

    k2 *= MURMUR_C1;
    k2 = Integer.rotateLeft(k2, MURMUR_R1);
    k2 *= MURMUR_C2;

    h ^= k2;
    h = Integer.rotateLeft(h, MURMUR_R2);
    h = h * MURMUR_M + MURMUR_N;

    // Mixes in the input length of 8 bytes, then applies the MurmurHash3 final avalanche.
    h ^= 8;
    h ^= h >>> 16;
    h *= 0x85ebca6b;
    h ^= h >>> 13;
    h *= 0xc2b2ae35;
    h ^= h >>> 16;

    return h;
  }

  
  /**
   * Calculates the MurmurHash function for the given byte ref and seed.
   * 
   * @param bytes the bytes to hash
   * @param seed the seed to use
   * @return The hash for the bytes.
   */
  public static int murmur(BytesRef bytes, int seed) {
    final byte[] b = bytes.bytes;
    int h = seed;
    int k;
    // Full 4-byte blocks are read first byte highest. Example: a length of 7 gives one block and a
    // 3-byte tail.
    final int full = bytes.length / 4;
    int o = bytes.offset;
    int i;
    for (i = 0; i < full; i++) {
      k = (b[o] & 0xff) << 24 | (b[o + 1] & 0xff) << 16 | (b[o + 2] & 0xff) << 8 | (b[o + 3] & 0xff);
      k *= MURMUR_C1;
      k = Integer.rotateLeft(k, MURMUR_R1);
      k *= MURMUR_C2;
      
      h ^= k;
      h = Integer.rotateLeft(h, MURMUR_R2);
      h = h * MURMUR_M + MURMUR_N;
      o += 4;
    }
    
    // The remaining 0 to 3 bytes are mixed in here; a tail of 0 contributes 0.
    h ^= murmurDecode(b, o, bytes.length - (o - bytes.offset));
    
    h ^= bytes.length;
    h ^= h >>> 16;
    h *= 0x85ebca6b;
    h ^= h >>> 13;
    h *= 0xc2b2ae35;
    h ^= h >>> 16;
    
    return h;
  }
  
  /**
   * Returns a hashcode value for the key that ensures a positive hash value within
   * the range specified by {@code modulo}.
   * 
   * @param key the key to hash
   * @param modulo the range of the hash value (0 to modulo)
   * @return a hash value between 0 and {@code modulo} that is generated from the key.
   */
  public static int hash(BytesRef key, int modulo) {
    // Clearing the sign bit keeps % from going negative, so the result is 0 to modulo - 1.
    // Example: hashCode -5 gives 2147483643 % 10 = 3. A modulo of 0 throws ArithmeticException.
    return (key.hashCode() & 0x7FFFFFFF) % modulo;
  }
  
  /**
   * Returns a hashcode value for the key that ensures a positive hash value within
   * the range specified by {@code modulo}.
   * 
   * @param key the key to hash
   * @param modulo the range of the hash value (0 to modulo)
   * @return a hash value between 0 and {@code modulo} that is generated from the key.
   */
  public static int hash(long key, int modulo) {
    // Same rule for longs. Example: key -1 becomes Long.MAX_VALUE, and % 10 gives 7.
    return (int)((key & 0x7FFFFFFFFFFFFFFFL) % modulo);
  }
}
