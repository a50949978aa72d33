package com.bradato.lucene.search.join.cardinality;

import com.bradato.lucene.util.ordinal.OrdinalCursor;
import com.bradato.lucene.util.resources.Resources;

import java.io.IOException;
import java.util.Arrays;

/**
 *
 * A Doc Collector will receive joins, one by one, from an arbitrary leaf.
 *
 * The child docs are recorded in per-segment bitsets. Once all the join keys have been collected,
 * the child doc ids are grouped by join key into a single array.
 *
 */
public final class DocCardinalityCollector implements CardinalityCollector {
  private static final long[] EMPTY_BITSET = new long[0];
  private static final int BITMASK = 0x03F;

  /*
   * This array is computed on-the-fly while accumulating the join (parent, child) pairs.
   * It is used to hold the total cardinality per key, then it is re-purposed to hold the cumulative
   * cardinality as its array offset is populated in a second pass.
   */
  private final int[] counts;
  /*
   * The number of docs in each segment.
   */
  private final int[] maxDocs;
  /*
   * Bitset per segment of the child docs that were collected in that segment.
   */
  private final long[][] segments;

  private int          currentSegmentId = -1;
  private long[]       currentSegment   = null;
  private int          maxChildren      = 0;
  private int          minKey;
  private int          maxKey;
  private int          totalDocs        = 0;
  private final int    minimum;

  private final Resources malloc;

  /**
   * Creates a new {@link DocCardinalityCollector} instance, sized with enough slots to hold up to {@code size}
   * individual join keys.
   *
   * @param malloc the reference memory allocator
   * @param minimum the minimum children/value to consider a valid result
   * @param size the number of individual join keys to expect at most
   * @param maxDocs per segment, the number of docs. A segment that contains a join key gets a bitset
   *                of ((maxDoc - 1) >>> 6) + 1 words.
   */
  public DocCardinalityCollector(Resources malloc, int minimum, int size, int[] maxDocs) {
    this.malloc = malloc;
    this.minimum = minimum;
    // One slot more than size so keys 1..size index directly; slot 0 holds 0 and later acts as the
    // zero start offset.
    this.counts = malloc.newIntArray(size + 1);
    this.maxDocs = maxDocs;
    this.segments = new long[maxDocs.length][];
    this.maxKey = 0;
    this.minKey = size + 1;
  }

  @Override
  public void add(int key, int segmentId, int doc) {
    int count = counts[key] + 1;
    counts[key] = count;

    if (count > maxChildren) {
      maxChildren = count;
    }
    if (key > maxKey) {
      maxKey = key;
    }
    if (key < minKey) {
      minKey = key;
    }

    // Calls for one segment usually come together, so the bitset lookup happens only when the
    // segment changes.
    if (segmentId != currentSegmentId) {
      /*
       * Switch to the bitset of the given segment, allocating it on first use.
       * It needs one 64-bit word per 64 docs of the segment.
       */
      currentSegment = segments[segmentId];
      currentSegmentId = segmentId;
      if (currentSegment == null) {
        // One word per 64 docs, rounded up; maxDoc 65 gives ((64) >>> 6) + 1 = 2 words.
        int wordCount = ((maxDocs[segmentId] - 1) >>> 6) + 1;
        currentSegment = malloc.newLongArray(wordCount);
        segments[segmentId] = currentSegment;
      }
    }

    final int segmentDoc = doc;
    // Setting a bit means a doc added twice is stored once while counts and totalDocs still grow
    // for each call.
    currentSegment[segmentDoc >>> 6] |= 1L << (segmentDoc & BITMASK);
    totalDocs++;
  }

  @Override
  public Cardinality getCardinality(OrdinalCursor[] keys) throws IOException {
    // When every key has at most one child, the counts array is reused to map key directly to its
    // single doc.
    if (maxChildren == 1) {
      // Keys with no child keep Integer.MAX_VALUE, the same value as JoinDocCursor.NO_MORE_DOCS.
      Arrays.fill(this.counts, Integer.MAX_VALUE);
      int docCount = 0;
      int segmentOffset = 0;
      for (int segmentId = 0; segmentId < this.segments.length; segmentId++) {
        long[] bits = this.segments[segmentId];
        if (bits != null) {
          OrdinalCursor cursor = keys[segmentId];
          if (cursor.isMultiValue()) {
            docCount += populateMultiValue(segmentOffset, cursor, bits, this.counts);
          } else {
            docCount += populateVector(segmentOffset, cursor, bits, this.counts);
          }
          bits = null;
          freeBitSet(segmentId);
        }
        // Doc ids are made global by adding the sizes of all earlier segments, whether or not they
        // had a bitset.
        segmentOffset += this.maxDocs[segmentId];
      }
      return new UniqueCardinality(minKey, maxKey, minimum, docCount, counts);
    } else {
      final int[] offsets = counts;
      int offset = 0;
      // Turns counts into start offsets in place; counts {0,2,3} become {0,0,2}, with total 5.
      for (int i = 1; i < offsets.length; i++) {
        int nextOffset = offset + offsets[i];
        offsets[i] = offset;
        offset = nextOffset;
      }
      int segmentOffset = 0;
      /*
       * We need to allocate enough for all the total docs.
       */
      int[] docs = malloc.newIntArray(totalDocs);
      for (int segmentId = 0; segmentId < this.segments.length; segmentId++) {
        long[] bits = this.segments[segmentId];
        if (bits != null) {
          OrdinalCursor cursor = keys[segmentId];
          if (cursor.isMultiValue()) {
            // Each placed doc advances its key's start, so afterwards offsets[k] is the end of key
            // k, as DocCardinality expects.
            populateMultiValue(segmentOffset, cursor, bits, docs, offsets);
          } else {
            populateVector(segmentOffset, cursor, bits, docs, offsets);
          }
          bits = null;
          freeBitSet(segmentId);
        }
        segmentOffset += this.maxDocs[segmentId];
      }
      return new DocCardinality(minimum, offsets, docs);
    }
  }

  private static int populateVector(int segmentOffset, OrdinalCursor cursor, long[] bits, int[] docs) {
    int count = 0;
    for (int i = 0; i < bits.length; i++) {
      long word = bits[i];
      if (word != 0) {
        int segmentDoc = i << 6;
        do {
          if ((word & 0x1) != 0) {
            int key = cursor.seekDocument(segmentDoc);
            docs[key] = segmentDoc + segmentOffset;
            count++;
            segmentDoc++;
            word >>>= 1;
          } else {
            // Skips a run of zero bits at once instead of testing bit by bit.
            int zeros = Long.numberOfTrailingZeros(word);
            segmentDoc += zeros;
            word >>>= zeros;
          }
        } while (word != 0);
      }
    }
    return count;
  }

  private static void populateVector(int segmentOffset, OrdinalCursor cursor, long[] bits, int[] docs,
      final int[] offsets) {
    for (int i = 0; i < bits.length; i++) {
      long word = bits[i];
      if (word != 0) {
        int segmentDoc = i << 6;
        do {
          if ((word & 0x1) != 0) {
            int key = cursor.seekDocument(segmentDoc);
            // Bitsets are walked in ascending doc order, so each key's docs end up sorted by
            // global doc id.
            docs[offsets[key]] = segmentDoc + segmentOffset;
            offsets[key]++;
            segmentDoc++;
            word >>>= 1;
          } else {
            int zeros = Long.numberOfTrailingZeros(word);
            segmentDoc += zeros;
            word >>>= zeros;
          }
        } while (word != 0);
      }
    }
  }

  private static int populateMultiValue(int segmentOffset, OrdinalCursor cursor, long[] bits, int[] docs) {
    int count = 0;
    for (int i = 0; i < bits.length; i++) {
      long word = bits[i];
      if (word != 0) {
        int segmentDoc = i << 6;
        do {
          if ((word & 0x1) != 0) {
            int ord = cursor.seekDocument(segmentDoc);
            // A multi-valued doc is stored once under each of its ordinals; ordinal 0 ends its
            // list.
            while (ord != 0) {
              docs[ord] = segmentDoc + segmentOffset;
              count++;
              ord = cursor.nextOrd();
            }
            segmentDoc++;
            word >>>= 1;
          } else {
            int zeros = Long.numberOfTrailingZeros(word);
            segmentDoc += zeros;
            word >>>= zeros;
          }
        } while (word != 0);
      }
    }
    return count;
  }

  private static void populateMultiValue(int segmentOffset, OrdinalCursor cursor, long[] bits, int[] docs,
      final int[] offsets) {
    for (int i = 0; i < bits.length; i++) {
      long word = bits[i];
      if (word != 0) {
        int segmentDoc = i << 6;
        do {
          if ((word & 0x1) != 0) {
            int ord = cursor.seekDocument(segmentDoc);
            while (ord != 0) {
              docs[offsets[ord]] = segmentDoc + segmentOffset;
              offsets[ord]++;
              ord = cursor.nextOrd();
            }
            segmentDoc++;
            word >>>= 1;
          } else {
            int zeros = Long.numberOfTrailingZeros(word);
            segmentDoc += zeros;
            word >>>= zeros;
          }
        } while (word != 0);
      }
    }
  }

  private void freeBitSet(int segmentId) {
    // The length is read before the slot is cleared, since freeLongArray takes the length rather
    // than the array.
    int length = segments[segmentId].length;
    segments[segmentId] = null;
    malloc.freeLongArray(length);
  }
}
