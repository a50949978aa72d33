package com.bradato.lucene.search.stream;

import com.bradato.lucene.util.resources.Resources;

/**
 * Buffer whose current row is a single doc id and score, with no slot state.
 */
public abstract class ScoreDocBuffer extends StreamBuffer {

  protected float topScore = 0;

  protected int topDoc = -1;

  /**
   * Creates a new buffer and provides the memory allocator from the child.
   * @param malloc
   */
  public ScoreDocBuffer(Resources malloc) {
    super(malloc, null);
  }

  @Override
  public final long rowid() {
    return topDoc;
  }

  @Override
  public final float score() {
    return topScore;
  }

}
