package com.bradato.lucene.search.join.score;

import com.bradato.lucene.search.join.cardinality.Cardinality;
import com.bradato.lucene.util.ordinal.OrdinalCursor;

import org.apache.lucene.search.Scorer;

/**
 * Collector that aggregates scores with a constant value.
 */
public final class ConstantScore implements ScoreCollector {

  private final float value;

  /**
   * Creates a score collector that ignores the join scores.
   * 
   * @param value the constant value to assign to all scores.
   */
  public ConstantScore(final float value) {
    this.value = value;
  }

  @Override
  public boolean requireCount() {
    // Key counts are never read, so callers may skip collecting them.
    return false;
  }

  @Override
  public boolean cacheable() {
    // The score does not depend on the joined query's scorer, so results may be reused.
    return true;
  }

  @Override
  public float score() {
    return this.value;
  }

  @Override
  public void setScorer(final Scorer scorer) {
    /* Not needed since score is a constant. */
  }

  @Override
  public float get(final Cardinality cardinality, final int key) {
    // Ignores cardinality and key; every match gets the same score.
    return this.value;
  }

  @Override
  public float get(final Cardinality cardinality, final OrdinalCursor cursor, final int doc) {
    return this.value;
  }

  @Override
  public void add(final int key) {
    /* Not needed since score is a constant. */
  }

  @Override
  public void add(final int key, final float score) {
    /* Not needed since score is a constant. */
  }

}
