package com.bradato.lucene.search.join.cardinality;

import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.ordinal.OrdinalCursor;
import com.bradato.lucene.util.resources.Resources;

import java.io.IOException;

/**
 * Collects ordinals into a bit vector.
 */
public final class OrdinalBits extends Cardinality implements CardinalityCollector {

  /** Maximum cardinality of this Ordinal implementation. */
  public static final int MAX_CARDINALITY = 1;
  /**
   * Masks a key to its bit position within a 64-bit word; equivalent to key % 64 for non-negative
   * keys.
   */
  private static final int BITMASK = 0x3f;

  private final long[] words;
  private int docCount = 0;
  private final long lastWordMask;
  private final int size;
  /**
   * Cached bit count; -1 means stale, and every mutator must reset it to -1.
   */
  private int cardinality = -1;

  /**
   * Creates a bit set to indicate if an ordinal is present.
   * 
   * @param malloc the resource manager.
   * @param size the size.
   */
  public OrdinalBits(final Resources malloc, final int size) {
    super(MAX_CARDINALITY, size);
    this.size = size;
    final int wordCount;
    if (size < 1) {
      wordCount = 0;
    } else {
      // Rounds up to whole 64-bit words, e.g. size 65 needs ((64 >>> 6) + 1) = 2 words; a size
      // below 1 allocates no words.
      wordCount = ((size - 1) >>> 6) + 1;
    }
    this.words = malloc.newLongArray(wordCount);

    long mask = 0;
    // Only the low size % 64 bits of the last word are valid; e.g. size 70 leaves 6 valid bits,
    // mask 0x3f. When size is a multiple of 64 the mask stays 0, meaning the last word is full.
    final int lastWordBits = size % 64;
    for (int i = 0; i < lastWordBits; i++) {
      mask |= (1L << (i & BITMASK));
    }
    this.lastWordMask = mask;
  }

  /**
   * Returns the number of words needed to store a bit set of the given size.
   * 
   * @return the number of words used by this bit vector.
   */
  public int wordCount() {
    return this.words.length;
  }

  /**
   * Returns the capacity of this bit vector.
   * 
   * @return the size of this vector.
   */
  public int capacity() {
    return this.size;
  }

  @Override
  public int documents() {
    return this.docCount;
  }

  /**
   * Returns the cardinality of this bit vector.
   * 
   * @return the number of non-zero bits.
   */
  public int cardinality() {
    // Recounts lazily after any change, so repeated calls between mutations cost one pass.
    if (this.cardinality == -1) {
      int count = 0;
      for (int i = 0; i < this.words.length; i++) {
        count += Long.bitCount(this.words[i]);
      }
      this.cardinality = count;
    }
    return this.cardinality;
  }

  /**
   * Returns the value of the bit with the specified index. The value is {@code
   * true} if the bit with the index {@code bitIndex} is currently set in
   * this vector; otherwise, the result is {@code false}.
   * 
   * @param key the bit index
   * @return the value of the bit with the specified index
   */
  public boolean get(final int key) {
    final long bit = 1L << (key & BITMASK);
    // No bounds check: a key at or beyond the word capacity throws ArrayIndexOutOfBoundsException,
    // and a negative key also fails on the shifted index.
    return (this.words[key >>> 6] & bit) != 0;
  }

  /**
   * Sets the bit at the specified index to {@code true}.
   * 
   * @param key a bit index
   */
  public void set(final int key) {
    this.words[key >>> 6] |= 1L << (key & BITMASK);
    this.cardinality = -1;
  }

  /**
   * Sets the bit at the specified index to {@code false}.
   * 
   * @param key a bit index
   */
  public void clear(final int key) {
    this.words[key >>> 6] &= ~(1L << (key & BITMASK));
    this.cardinality = -1;
  }

  /**
   * Adds the doc ords to the collector.
   * 
   * @param cursor the cursor that collects the documents of each set key.
   * @param dest a consumer.
   */
  public void collect(final JoinDocCursor cursor, final DocConsumer dest) throws IOException {
    final long[] a = this.words;
    for (int i = 0; i < a.length; i++) {
      long word = a[i];
      if (word != 0) {
        // Key of bit 0 in word i; each step below keeps key aligned with the lowest remaining bit
        // of word.
        int key = i << 6;
        do {
          if ((word & 1) != 0) {
            cursor.collect(dest, key);
            key++;
            // Unsigned shift so the sign bit does not refill the word and the loop ends once all
            // set bits are consumed.
            word >>>= 1;
          }
          else {
            // Skips a run of zero bits in one step; word is non-zero here, so zeros is between 1
            // and 63 and the loop always advances.
            final int zeros = Long.numberOfTrailingZeros(word);
            key += zeros;
            word >>>= zeros;
          }
        } while (word != 0);
      }
    }
  }

  /**
   * Copies the doc ords to the collector.
   * 
   * @param dest a consumer.
   */
  public void collect(final DocConsumer dest) throws IOException {
    final long[] a = this.words;
    for (int i = 0; i < a.length; i++) {
      long word = a[i];
      if (word != 0) {
        int key = i << 6;
        do {
          if ((word & 1) != 0) {
            dest.addDoc(key);
            key++;
            word >>>= 1;
          }
          else {
            final int zeros = Long.numberOfTrailingZeros(word);
            key += zeros;
            word >>>= zeros;
          }
        } while (word != 0);
      }
    }
  }

  /**
   * Returns true if there is at least one value set in the collector.
   * 
   * @param cursor the cursor over the document's ordinals.
   * @param doc the document id to check.
   * @return true if one or more members of doc's keys match this collector's
   * keys.
   */
  @Override
  public boolean equalTo(final OrdinalCursor cursor, final int doc) {
    // Ordinal 0 ends the cursor, so ordinal 0 is never looked up in the bits.
    for (int ord = cursor.seekDocument(doc); ord != 0; ord = cursor.nextOrd()) {
      if (get(ord)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true one or more members are present and all members of doc's keys
   * match this collector's keys.
   * 
   * @param cursor the cursor over the document's ordinals.
   * @param doc the document id to check.
   * @return true if one or more members have keys that match this collector.
   */
  public boolean subset(final OrdinalCursor cursor, final int doc) {
    int ord = cursor.seekDocument(doc);
    // A document without any ordinals is not a subset, even though it has no mismatching key.
    if (ord == 0) {
      return false;
    }

    while (ord != 0) {
      if (!get(ord)) {
        return false;
      }
      ord = cursor.nextOrd();
    }
    return true;
  }

  /**
   * Performs a logical <b>OR</b> of this bit set with the bit set
   * argument. This bit set is modified so that a bit in it has the
   * value {@code true} if and only if it either already had the
   * value {@code true} or the corresponding bit in the bit set
   * argument has the value {@code true}.
   * 
   * @param other a bit set
   */
  public void or(final OrdinalBits other) {
    final long[] a = this.words;
    final long[] b = other.words;
    // Assumes other has at least as many words as this vector; words beyond this vector's length
    // in other are ignored.
    for (int i = a.length - 1; i >= 0; i--) {
      a[i] |= b[i];
    }
    this.cardinality = -1;
  }

  /**
   * Performs a logical <b>AND</b> of this bit set with the bit set
   * argument. This bit set is modified so that a bit in it has the
   * value {@code true} if and only if it both initially
   * had the value {@code true} and the corresponding bit in the
   * bit set argument also had the value {@code true}.
   * 
   * @param other the second bit set
   */
  public void and(final OrdinalBits other) {
    final long[] a = this.words;
    final long[] b = other.words;
    for (int i = a.length - 1; i >= 0; i--) {
      a[i] &= b[i];
    }
    this.cardinality = -1;
  }

  /**
   * Performs a logical <b>NOT</b> of this bit set with the bit set
   * argument. This bit set is modified so that its value is equal to the NOT of
   * the bit set argument.
   * 
   * @param other the second bit set
   */
  public void setNot(final OrdinalBits other) {
    final long[] a = this.words;
    final long[] b = other.words;
    // Inverting would set bits past size in the partial last word, so the mask keeps those bits
    // zero and cardinality() only counts real ordinals.
    if (this.lastWordMask != 0) {
      a[a.length - 1] = this.lastWordMask & ~b[a.length - 1];
      for (int i = a.length - 2; i >= 0; i--) {
        a[i] = ~b[i];
      }
    }
    else {
      for (int i = a.length - 1; i >= 0; i--) {
        a[i] = ~b[i];
      }
    }
    this.cardinality = -1;
  }

  /**
   * Clears all of the bits in this {@code BitSet} whose corresponding
   * bit is set in the specified {@code BitSet}.
   * 
   * @param other the second bit set
   */
  public void andNot(final OrdinalBits other) {
    final long[] a = this.words;
    final long[] b = other.words;
    for (int i = a.length - 1; i >= 0; i--) {
      a[i] &= ~b[i];
    }
    this.cardinality = -1;
  }

  @Override
  public int count(final int key) {
    return equalTo(key) ? 1 : 0;
  }

  @Override
  protected int fastCount(final int key) {
    return equalTo(key) ? 1 : 0;
  }

  /**
   * Tests whether the key is present.
   * 
   * @param key a key.
   * @return true if key is present.
   */
  @Override
  public boolean equalTo(final int key) {
    final long bit = 1L << (key & BITMASK);
    return (this.words[key >>> 6] & bit) != 0;
  }

  /**
   * Tests the key against the range of collected keys.
   * 
   * @param key the key.
   * @return true if the key is non-zero and the collected key range extends
   * beyond it.
   */
  @Override
  public boolean notEqualTo(final int key) {
    // Uses only the collected key range, not the bits, so it can report true for keys that were
    // never set.
    return key != 0 && (this.minKey < key || key < this.maxKey);
  }

  /**
   * Tests the key against the minimum collected key.
   * 
   * @param key the key.
   * @return true if the key is non-zero and above the minimum collected key.
   */
  @Override
  public boolean greaterThan(final int key) {
    return key != 0 && this.minKey < key;
  }

  @Override
  public boolean greaterThanEqualTo(final int key) {
    return key != 0 && this.minKey <= key;
  }

  @Override
  public boolean lessThan(final int key) {
    return key != 0 && this.maxKey > key;
  }

  @Override
  public boolean lessThanEqualTo(final int key) {
    return key != 0 && this.maxKey >= key;
  }

  /**
   * Sets the key.
   */
  @Override
  public void add(final int key, final int segmentId, final int doc) {
    // minKey and maxKey are widened before the bit is set so range comparisons include every added
    // key.
    if (key < this.minKey) {
      this.minKey = key;
    }
    if (key > this.maxKey) {
      this.maxKey = key;
    }
    set(key);
    // Counts every add call, including repeats of the same key, so documents() can exceed
    // cardinality().
    this.docCount++;
  }

  @Override
  public Cardinality getCardinality(final OrdinalCursor[] keys) {
    return this;
  }

}
