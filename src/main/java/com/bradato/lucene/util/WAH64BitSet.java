package com.bradato.lucene.util;

import java.util.Arrays;

/**
 * WAH-compressed bitvector of 64-bit words.
 * 
 * Each token holds:
 * <ul>
 * <li>bit 63: the run that follows consists of set bits.</li>
 * <li>bits 32 to 61: the run length in 64-bit words.</li>
 * <li>bit 62: the low 32 bits encode a single word as 6-bit position
 * deltas.</li>
 * <li>otherwise, the low 32 bits count the literal words that follow the
 * token.</li>
 * </ul>
 * 
 * 
 */
public final class WAH64BitSet {

  private final long[] data;

  /**
   * Flag marking a run of set bits.
   */
  static final long DELTA_ONES_FLAG = 1l << 63;

  /**
   * Flag marking a dirty word stored as compressed bit positions.
   */
  static final long COMPRESSED_WORD_FLAG = 1l << 62;

  /**
   * Mask that extracts the run-length as a counter from a compressed integer.
   */
  static final long RUN_LENGTH_MASK = 0x3FFFFFFF;

  /**
   * Shift to retrieve the run length.
   */
  static final int RUN_LENGTH_SHIFT = 32;

  /**
   * Mask of all available bits in a dirty word.
   */
  static final long DIRTY_MASK = 0xFFFFFFFFl;

  /**
   * Initializes a compressed bitset.
   * 
   * @param data The compressed bits.
   */
  public WAH64BitSet(final long[] data) {
    this.data = data;
  }

  /**
   * The memory footprint in bytes for this set.
   * 
   * @return The number of bytes.
   */
  public long sizeInBytes() {
    // data.length * 8 is int arithmetic, so more than about 268 million words overflows.
    return data.length * 8;
  }

  /**
   * Decompresses a given counter word.
   * 
   * @param bits Compressed bit positions.
   * @return A partial list of bits.
   */
  private long decompress(final int bits) {
    // The low 6 bits give the first set bit position; each further 6-bit group is a delta from the
    // previous position.
    int shift = bits & 0x3F;
    long word = 1l << shift;

    // Stops at the first zero group after the first, so a zero delta cannot be encoded except in
    // the first group; at most 5 positions fit in 32 bits.
    for (int rbits = bits >>> 6; rbits != 0; rbits = rbits >>> 6) {
      // Example: bits 0x0C3 gives first position 3, then 3 + 3 = 6, setting bits 3 and 6.
      shift += rbits & 0x3F;
      word |= 1l << shift;
    }
    return word;
  }

  /**
   * Performs a logical AND between data and logic.
   * 
   * @param filter The DocIdList logic.
   * @param baseOffset The starting offset.
   * @param collector Output.
   */
  public void collect(final DocIdList filter, final int baseOffset, final DocIdList.BulkDocCollector collector) {
    collect(filter, baseOffset, collector, 0, data.length);
  }

  /**
   * Performs a logical AND between data and logic.
   * 
   * @param filter The DocIdList logic.
   * @param baseOffset The starting offset.
   * @param collector Output.
   * @param startOffset The starting offset of the input.
   * @param endOffset The end offset of the input.
   */
  public void collect(final DocIdList filter, final int baseOffset, final DocIdList.BulkDocCollector collector, final int startOffset, final int endOffset) {
    final long[] dirtyWord = new long[1];
    long numDocs = 0;
    int wordDoc = baseOffset;
    int cursor = startOffset;

    while (cursor < endOffset) {
      final long token = data[cursor++];

      // Write the requested number of bits.
      final int runLength = (int) ((token >>> RUN_LENGTH_SHIFT) & RUN_LENGTH_MASK);
      // A run of clear bits still advances wordDoc but emits nothing.
      if ((token & DELTA_ONES_FLAG) != 0 && runLength != 0) {
        // Each run word covers 64 docs, so a run of 3 spans 192 docs.
        filter.getRange(collector, wordDoc, wordDoc + (runLength << 6));
      }
      wordDoc += runLength << 6;

      // 32-bit dirty word
      final int dirty = (int) (token & DIRTY_MASK);
      // A compressed word occupies no data slots and always stands for exactly one 64-bit word.
      if ((token & COMPRESSED_WORD_FLAG) != 0) {
        // Compressed dirty word.
        dirtyWord[0] = decompress(dirty);
        filter.getBits(collector, wordDoc, dirtyWord, 0, 1);
        wordDoc += 64;
      } else if (dirty != 0) {
        // Regular dirty word.
        filter.getBits(collector, wordDoc, data, cursor, dirty);
        wordDoc += dirty << 6;
        // Skips past those literal words so the next token is read correctly.
        cursor += dirty;
      }
    }
  }

  /**
   * Counts the number of set bits that match a given DocIdList.
   * 
   * @param baseOffset The starting offset.
   * @param filter The DocIdList logic.
   * @return The number of set bits.
   */
  public long numDocs(final int baseOffset, final DocIdList filter) {
    return numDocs(baseOffset, filter, 0, data.length);
  }

  /**
   * Counts the number of set bits that match a given DocIdList.
   * 
   * @param baseOffset The starting offset.
   * @param filter The DocIdList logic.
   * @param startOffset The starting offset of the input.
   * @param endOffset The end offset of the input.
   * @return The number of set bits.
   */
  public long numDocs(final int baseOffset, final DocIdList filter, final int startOffset, final int endOffset) {
    long numDocs = 0;
    int wordDoc = baseOffset;
    int cursor = startOffset;

    while (cursor < endOffset) {
      final long token = data[cursor++];

      // Count the requested number of bits.
      final int runLength = (int) ((token >>> RUN_LENGTH_SHIFT) & RUN_LENGTH_MASK);
      if ((token & DELTA_ONES_FLAG) != 0 && runLength != 0) {
        numDocs += filter.numDocs(wordDoc, wordDoc + (runLength << 6));
      }
      wordDoc += runLength << 6;

      // 32-bit dirty word
      final int dirty = (int) (token & DIRTY_MASK);
      if ((token & COMPRESSED_WORD_FLAG) != 0) {
        // Compressed dirty word.
        numDocs += filter.numBits(wordDoc, decompress(dirty));
        wordDoc += 64;
      } else if (dirty != 0) {
        // Regular dirty word.
        numDocs += filter.numBits(wordDoc, data, cursor, dirty);
        wordDoc += dirty << 6;
        cursor += dirty;
      }
    }
    return numDocs;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(data);
  }

  @Override
  public boolean equals(final Object other) {
    if (other instanceof WAH64BitSet) {
      return Arrays.equals(data, ((WAH64BitSet) other).data);
    }
    return false;
  }
}
