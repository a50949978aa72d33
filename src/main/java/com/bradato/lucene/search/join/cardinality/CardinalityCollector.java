package com.bradato.lucene.search.join.cardinality;

import com.bradato.lucene.util.ordinal.OrdinalCursor;

import java.io.IOException;

/**
 * A {@link CardinalityCollector} collects the join keys and child documents of a join via the {@link #add(int, int, int)} method.
 * An implementation can elect to store more or less information, depending if it is summarizing or tracking the child ids, as required.
 *
 * The {@link #getCardinality(OrdinalCursor[])} will return a {@link Cardinality} that is used to query the collection of join keys.
 *
 */
public interface CardinalityCollector {
  /**
   * Called to denote that join key {@code key} matched document {@code doc} in the given index segment.
   *
   * @param key the join key for this document
   * @param segmentId the segment (leaf) id
   * @param doc the child doc id relative to the segment id (not the leaf context)
   */
  void add(int key, int segmentId, int doc);

  /**
   * @param keys the {@link OrdinalCursor}s, one per segment id.
   * @return a {@link Cardinality} that will encapsulate the given collected cardinalities.
   * @throws IOException if computing the cardinality fails
   */
  Cardinality getCardinality(OrdinalCursor[] keys) throws IOException;
}
