package com.bradato.lucene.search.join.cardinality;

import com.bradato.lucene.util.ordinal.OrdinalCursor;
import com.bradato.lucene.util.resources.Resources;

/**
 * Collects key counts that fit into a short.
 */
public final class ShortCardinality extends Cardinality implements CardinalityCollector {

  /** Maximum cardinality of this Ordinal implementation. */
  public static final int MAX_CARDINALITY = 0x7FFE;

  private final short[] counts;
  private int docCount = 0;

  /**
   * Creates a new multiple cardinality collector.
   * 
   * @param malloc the resource manager.
   * @param minimum the cardinality passed to the base class.
   * @param size the number of ordinals to collect counts for.
   */
  public ShortCardinality(final Resources malloc, final int minimum, final int size) {
    super(minimum, size);
    // One count per ordinal; keys must lie in 0 to size - 1.
    this.counts = malloc.newShortArray(size);
  }

  /**
   * Returns the number of documents added to this collector.
   * 
   * @return the number of documents.
   */
  @Override
  public int documents() {
    return this.docCount;
  }

  @Override
  public int count(final int key) {
    return this.counts[key];
  }

  @Override
  protected int fastCount(final int key) {
    return this.counts[key];
  }

  @Override
  public void add(final int key, final int segmentId, final int doc) {
    // Saturates at Short.MAX_VALUE instead of wrapping to a negative count; the key range is
    // widened only while counting is still possible.
    if (this.counts[key] < Short.MAX_VALUE) {
      if (key < this.minKey) {
        this.minKey = key;
      }
      if (key > this.maxKey) {
        this.maxKey = key;
      }
      this.counts[key]++;
    }
    // Incremented even when the count has saturated, so documents() counts every add call.
    this.docCount++;
  }

  @Override
  public final Cardinality getCardinality(final OrdinalCursor[] keys) {
    return this;
  }

}
