/*
 * Keeps, per key, a running sum of squared scores from the joined query's scorer and turns it into
 * a root mean square by dividing by the key counts a Cardinality supplies. setScorer must run
 * before add(key) or score(), which both read the current scorer.
 */
package com.bradato.lucene.search.join.score;

import com.bradato.lucene.search.join.cardinality.Cardinality;
import com.bradato.lucene.util.ordinal.OrdinalCursor;
import com.bradato.lucene.util.resources.Resources;

import java.io.IOException;

import org.apache.lucene.search.Scorer;

/**
 * Collector for aggregating scores into the root mean square.
 */
public final class ScoreVector implements ScoreCollector {

  /**
   * Sum of squared scores per key, not the scores themselves.
   */
  private final float[] values;
  private Scorer scorer;

  /**
   * Creates a new root mean square score.
   * 
   * @param malloc the memory manager.
   * @param size the number of keys to track for a document.
   */
  public ScoreVector(final Resources malloc, final int size) {
    this.values = malloc.newFloatArray(size);
  }

  @Override
  public boolean requireCount() {
    return true;
  }

  @Override
  public boolean cacheable() {
    return false;
  }

  @Override
  public float score() throws IOException {
    return this.scorer.score();
  }

  @Override
  public void setScorer(final Scorer scorer) {
    this.scorer = scorer;
  }

  @Override
  public float get(final Cardinality cardinality, final int key) {
    // Example: scores 3 and 4 on a key with count 2 give sqrt((9 + 16) / 2) ≈ 3.54; a count of 0
    // makes the double division yield NaN or Infinity.
    return (float) Math.sqrt((double) this.values[key] / cardinality.count(key));
  }

  @Override
  public float get(final Cardinality cardinality, final OrdinalCursor cursor, final int doc) {
    float score = 0f;
    int count = 0;
    // Pools squares and counts over all of doc's ordinals, stopping at ordinal 0, before a single
    // square root, rather than averaging per-key results.
    for (int ord = cursor.seekDocument(doc); ord != 0; ord = cursor.nextOrd()) {
      score += this.values[ord];
      count += cardinality.count(ord);
    }

    return (float) Math.sqrt((double) score / count);
  }

  @Override
  public void add(final int key) throws IOException {
    add(key, this.scorer.score());
  }

  @Override
  public void add(final int key, final float score) {
    this.values[key] += (score * score);
  }
}
