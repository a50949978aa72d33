/*
 * Counts children per join key in a byte array, and serves as both the collector and the queried
 * Cardinality, so getCardinality returns this same object with no second pass. Each add also
 * widens the minKey/maxKey bounds that the base class range checks scan between.
 */
package com.bradato.lucene.search.join.cardinality;

import com.bradato.lucene.util.ordinal.OrdinalCursor;
import com.bradato.lucene.util.resources.Resources;

public final class ByteCardinality extends Cardinality implements CardinalityCollector {
  public static final int MAX_CARDINALITY = Byte.MAX_VALUE - 1;

  private final byte[] counts;
  private int          docCount = 0;

  public ByteCardinality(Resources malloc, int minimum, int size) {
    super(minimum, size);

    this.counts = malloc.newByteArray(size);
  }

  @Override
  public int documents() {
    return docCount;
  }

  @Override
  public int count(int key) {
    return counts[key];
  }

  @Override
  protected int fastCount(int key) {
    return this.counts[key];
  }

  @Override
  public void add(int key, int segmentId, int doc) {
    // Counts stop at Byte.MAX_VALUE (127) so a byte cannot wrap negative, for example a 200th add
    // leaves 127. docCount below still rises on every call, so documents() can exceed the sum of
    // counts.
    if (counts[key] < Byte.MAX_VALUE) {
      if (key < minKey) {
        minKey = key;
      }
      if (key > maxKey) {
        maxKey = key;
      }
      counts[key]++;
    }
    docCount++;
  }

  @Override
  public final Cardinality getCardinality(OrdinalCursor[] keys) {
    return this;
  }
}
