package org.apache.lucene.search;

import java.io.IOException;
import java.util.Arrays;

/**
 * Matches the documents of all of its scorers, scoring the largest of their scores.
 */
public final class ConjunctionMaxScorer extends Scorer {
  private final ConjunctionDISI disi;
  private final Scorer[] scorers;

  private ConjunctionMaxScorer(final Scorer[] scorers) {
    // This scorer has no weight of its own.
    super(null);
    this.scorers = scorers;
    this.disi = ConjunctionDISI.intersect(Arrays.asList(scorers));
  }

  /**
   * Combines the first count scorers; no scorer matches nothing, and one stands for itself.
   */
  public static Scorer valueOf(final Scorer[] scorers, final int count) {
    if (count == 0) {
      return null;
    }
    if (count == 1) {
      return scorers[0];
    }
    // Copied so that later changes to the caller's array do not reach this scorer; at least two
    // scorers remain.
    return new ConjunctionMaxScorer(Arrays.copyOf(scorers, count));
  }

  @Override
  public float score() throws IOException {
    // valueOf builds this scorer only for two or more scorers, so scorers[0] exists.
    float max = scorers[0].score();
    for (int i = 1; i < scorers.length; i++) {
      max = Math.max(max, scorers[i].score());
    }
    return max;
  }

  @Override
  public int freq() {
    // On a match every scorer matches, so the frequency is the number of scorers.
    return scorers.length;
  }

  @Override
  public int docID() {
    return disi.docID();
  }

  @Override
  public int nextDoc() throws IOException {
    return disi.nextDoc();
  }

  @Override
  public int advance(final int target) throws IOException {
    return disi.advance(target);
  }

  @Override
  public long cost() {
    return disi.cost();
  }

  @Override
  public TwoPhaseIterator asTwoPhaseIterator() {
    return disi.asTwoPhaseIterator();
  }
}
