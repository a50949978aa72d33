/*
 * Merges two scorers into one ordered stream of documents matched by either, keeping head on the
 * lower current document and tail on the other. A document both match scores their sum times
 * coord[2], and one matched by head alone scores head's score times coord[1].
 */
package com.bradato.lucene.search.bool;

import java.io.IOException;

import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;

/**
 * Simple two-input disjunction
 * 
 * 
 */
public class DisjunctionScorer extends Scorer {

  /**
   * All ones, so the two-argument constructor adds scores with no coord scaling; index 0 is never
   * read.
   */
  private static final float[] SUM_SCORER = new float[] {1, 1, 1};
  
  private final float coord1, coord2;

  private int doc = -1;

  private DisjunctionEntry head;
  private DisjunctionEntry tail;

  public DisjunctionScorer(Scorer a, Scorer b) {
    this(a, b, SUM_SCORER);
  }
  
  public DisjunctionScorer(Scorer a, Scorer b, float[] coord) {
    super((Weight) null);
    this.coord1 = coord[1];
    this.coord2 = coord[2];
    this.head = new DisjunctionEntry(a);
    this.tail = new DisjunctionEntry(b);
  }

  @Override
  public long cost() {
    return head.scorer.cost() + tail.scorer.cost();
  }

  @Override
  final public int docID() {
    return doc;
  }

  @Override
  public int freq() {
    return 1;
  }

  @Override
  public float score() throws IOException {
    // Head always sits on the current document; both matched only when tail is there too.
    if (tail.doc == doc) {
      return (head.scorer.score() + tail.scorer.score()) * coord2;
    } else {
      return head.scorer.score() * coord1;
    }
  }

  @Override
  final public int nextDoc() throws IOException {
    // Head is on the current document, so it always moves; tail moves only if it was also there,
    // which holds on the first call when both are -1.
    head.doc = head.scorer.nextDoc();
    if (tail.doc == doc) {
      tail.doc = tail.scorer.nextDoc();
    }

    // The swap keeps head on the lower document; an exhausted scorer at NO_MORE_DOCS sorts to
    // tail, and equal documents cause no swap.
    if (tail.doc < head.doc) {
      DisjunctionEntry tmp = head;
      head = tail;
      tail = tmp;
    }

    return doc = head.doc;
  }

  @Override
  final public int advance(int target) throws IOException {

    head.doc = head.scorer.advance(target);
    // A tail already at or past the target is not moved.
    if (tail.doc < target) { 
      tail.doc = tail.scorer.advance(target);
    }
    if (tail.doc < head.doc) {
      DisjunctionEntry tmp = head;
      head = tail;
      tail = tmp;
    }
    return doc = head.doc;
  }

  protected final static class DisjunctionEntry {
    final Scorer scorer;
    int doc = -1;

    public DisjunctionEntry(Scorer scorer) {
      this.scorer = scorer;
    }
  }

}
