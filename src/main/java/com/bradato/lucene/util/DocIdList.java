package com.bradato.lucene.util;

import java.io.IOException;

import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.FixedBitSet;

/**
 * DocIdLists are immutable lists of doc ids. Each doc in the list may also have a value associated with
 * it. See subclasses for details on how to get the values.
 */
public abstract class DocIdList {
  
  /**
   * Shared constant vector that returns 1.0 for every index, used wherever no score is given.
   */
  private static final FloatVector DEFAULT_SCORE = FloatVector.valueOf(1.0f);
  
  /** Returns the number of doc ids in the list. */
  public abstract long size();
  
  /** Returns the number of docs contained in a specified doc range. */
  public abstract long numDocs(int start, int end);
  
  /**
   * Returns the number of doc ids represented by 'bits'.
   * @param start the start doc index
   * @param bits the doc bits starting at the 'start' index. Bit 0 maps to the doc 'start'
   */
  public long numBits(int start, long bits) {
    // Walks only the set bits. idx is the offset of the current set bit, so it starts one before
    // bit 0.
    long count = 0L;
    int idx = -1;
    while (bits != 0L) {
      // Jumping over the whole run of zeros costs one step per set bit, not one per position.
      int bitsToSkip = Long.numberOfTrailingZeros(bits);
      // The unsigned shift matters: a signed shift would copy a set sign bit back in and the loop
      // would never end.
      bits >>>= bitsToSkip;
      // The +1 counts the bit about to be consumed. Example: bits 0b1010 gives offsets 1 and then
      // 3.
      idx += (bitsToSkip + 1);
      count += numValues(start + idx);

      // Drops the bit just counted, so the next trailing-zero count starts after it.
      bits >>>= 1;
    }
    return count;
  }
  
  /**
   * Returns the number of doc ids represented by 2 or more long values.
   * @param start the start doc for the blocks
   * @param bits array of long values
   * @param offset the offset to the first long value in the given array
   * @param length the number of long values to iterate through
   */
  public long numBits(int start, long[] bits, int offset, int length) {
    long size = numBits(start, bits[offset]);
    
    for (int i = 1; i < length; i++) {
      // Each long covers 64 docs, so word i starts at start + i * 64; word 2 starts at start +
      // 128.
      size += numBits(start + (i << 6), bits[offset + i]);
    }

    return size;
  }
  
  /** Returns true if the doc id proposed is included in the list. */
  public abstract boolean get(int index);
  
  /** Return the number of values associated with this doc */
  public abstract int numValues(int index);

  /** Loads all the docs and values into the collector. */
  public final void get(BulkDocCollector collector) {
    // Integer.MAX_VALUE as the length stands for "to the end of the list".
    getRange(collector, 0, Integer.MAX_VALUE);
  }
  
  /**
   * Loads the specified values into the collector.
   * @param collector the collector
   * @param start the start index inclusive
   * @param length the length of the range
   */
  public abstract void getRange(BulkDocCollector collector, int start, int length);
  
  /**
   * For each set bit in the given mask, the doc for mask[bit] is set in the specified bit set.  The
   * doc start cannot be non-zero in this overload. Collects all available values.
   */
  public abstract void collect(FixedBitSet mask);

  /**
   * Collects the docs that correspond to set bits in {@code mask} in the given collector.
   * Collects all available values.
   * 
   * @param collector the collector
   * @param start the start doc of the mask
   * @param mask array of longs values that encode set bits indicating which docs to
   * include in the collection.
   * @param maskOffset the offset into the long array of the first bit array
   * @param maskLength the number of longs in the mask array that should be accessed
   */
  public abstract void getBits(
    BulkDocCollector collector, 
    int start,
    long[] mask, 
    int maskOffset, 
    int maskLength);
  
  /**
   * Counts the number of values in the specified bit set overlap with docs in this list.
   */
  public abstract long numValues(FixedBitSet filter, int start);
  
  /**
   * Returns the number of values represented by the specified doc.
   */
  public int fastNumValues(int doc) {
    // Default of one value per doc; lists that keep several values per doc override this.
    return 1;
  }
  
  /**
   * Filters the scorer based on this docids list. Docs that are also in the scorer and the doc id
   * list are kept, all others are discarded.
   * 
   * @param scorer the scorer to filter
   * @return a new scorer with only doc ids from this list or null if the scorer was also null
   */
  public abstract Scorer filter(Scorer scorer);

  /**
   * Returns an iterator that is correct, but might be slow depending on the implementation.
   */
  public final DocIdSetIterator fastIterator() {
    // No docs are skipped and every doc scores 1.0, so the iterator lists every doc in the list.
    return scorer(null, DEFAULT_SCORE);
  }
  
  /**
   * Returns a scorer for this doc list. The score for each doc is 1.0.
   * 
   * @param mustSkipDocs an optional doc bits to indicate which doc ids should be skipped
   */
  public final Scorer scorer(Bits mustSkipDocs) {
    return scorer(mustSkipDocs, DEFAULT_SCORE);
  }
  
  /**
   * Returns a scorer for this doc list with the given score.
   * 
   * @param skipDocs an optional doc bits to indicate which doc ids should be skipped
   * @param score the score to be returned for all documents in this list
   */
  public final Scorer scorer(Bits skipDocs, float score) {
    return scorer(skipDocs, FloatVector.valueOf(score));
  }

  /**
   * Returns a scorer for this doc list with values from the specified score vector.
   * 
   * @param skipDocs an optional doc bits to indicate which doc ids should be skipped
   * @param scores the float array to be used as the score vector
   */
  public abstract Scorer scorer(Bits skipDocs, FloatVector scores);

  /**
   * Returns true if the specified bit in the array is set.
   *
   * @param bit the bit index to read
   * @param bits the array of bits
   * @param offset the offset into the array of bits for the first long
   */
  protected static boolean getBit(int bit, long[] bits, int offset) {
    // Example: bit 70 is in word 1 at position 6.
    int wordNum = bit >> 6;     // div 64
    int bit_position = bit & 63;        // mod 64
    return (bits[offset + wordNum] & (1L << bit_position)) != 0;
  }
  
  @Override
  public boolean equals(Object other) {
    // Two lists are equal when they iterate the same doc ids in the same order; values and scores
    // are not compared.
    if (other instanceof DocIdList) {
      final DocIdList expected = (DocIdList)other;
      
      DocIdSetIterator expectedIter;
      DocIdSetIterator actualIter;
      try {
        actualIter = this.scorer(null);
        expectedIter = expected.scorer(null);

        if (expectedIter == null || actualIter == null) {
          // Both null means both are empty, which counts as equal; only one null means not equal.
          return expectedIter == actualIter;
        }
        
        int actualDoc = actualIter.nextDoc();
        while (actualDoc == expectedIter.nextDoc()) {
          // Both iterators returned this same doc, so reaching Integer.MAX_VALUE means both ran
          // out together.
          if (actualDoc == Integer.MAX_VALUE) {
            return true;
          }
          
          actualDoc = actualIter.nextDoc();
        }

      } catch (IOException e) {
        // can't happen
        throw new RuntimeException(e);
      }
    }
    
    // Also reached on the first differing doc, and when other is not a DocIdList.
    return false;
  }
  
  /** Provides bulk posting list collection feature.  */
  public static interface BulkDocCollector {
    
    /**
     * Collects the doc at the given index with value.
     * 
     * @param index the index of the doc.
     * @param doc the doc index relative to the segment
     * @param value the value for the doc
     */
    void collect(int index, int doc, int value);
    
    /**
     * Collects the given doc with its value.
     * 
     * @param doc the doc index relative to the segment
     * @param value the value for the doc
     */
    void collect(int doc, int value);
  }

  /** Returns the total number of doc ids in all the specified lists. */
  public static int size(DocIdList... lists) {
    int size = 0;
    for (DocIdList l : lists) {
      // Each list size is cast to int before it is added, so the total is summed as an int.
      size += (int)l.size();
    }
    
    return size;
  }
}
