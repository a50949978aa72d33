/*
 * Unions RootDocsScorers through a priority queue ordered by current doc. nextDoc takes the
 * smallest doc, merges every sub-scorer positioned on it (maximum root score, summed child score)
 * and skips docs matched by fewer than minimum scorers. Sub-scorers leave the queue once
 * exhausted.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.util.PriorityQueue;

import java.io.IOException;
import java.util.List;

/**
 * Disjunction of scorers.
 */
final class RootDocsDisjunction extends RootDocsScorer {

  private final PriorityQueue<RootDocsScorer> queue;
  private final int minimum;
  
  private RootDocsScorer top;
  private int count;
  
  /**
   * Create a new root docs disjunction.
   * @param scorers Sub scorers.
   * @param minimum The minimum number required.
   * @throws IOException if an error occurs.
   */
  public RootDocsDisjunction(List<RootDocsScorer> scorers, int minimum) throws IOException {
    this.minimum = minimum;
    
    // Capacity equals the number of scorers; those already exhausted at construction are never
    // added.
    queue = new PriorityQueue<RootDocsScorer>(scorers.size()) {
      @Override
      protected boolean lessThan(RootDocsScorer a, RootDocsScorer b) {
        return a.docID() < b.docID();
      }
    };
    for (RootDocsScorer scorer : scorers) {
      if (scorer.nextDoc() != Integer.MAX_VALUE) {
        queue.fastAdd(scorer);
      }
    }
    top = queue.top();
  }

  
  @Override
  public int nextDoc() throws IOException {
    do {
      // Once fewer than minimum scorers remain, no later doc can reach minimum, so iteration ends.
      if (queue.size() < minimum) {
        doc = Integer.MAX_VALUE;
        return doc;
      }
      top.computeScore();
      count = 1;
      doc = top.doc;
      rootScore = top.rootScore;
      childScore = top.childScore;
      // Each scorer is advanced after its score is read and re-sorted, so the next top is the
      // smallest remaining doc.
      pushDown(top.nextDoc());
      while (top != null && top.doc == doc) {
        count++;
        top.computeScore();
        rootScore = Math.max(rootScore, top.rootScore);
        childScore += top.childScore;
        pushDown(top.nextDoc());
      }
    } while (count < minimum);
    return doc;
  }

  @Override
  public int advance(int target) throws IOException {
    // Every scorer behind the target is moved to it first, then nextDoc merges from there.
    while (top != null && top.docID() < target) {
      pushDown(top.advance(target));
    }
    return this.nextDoc();
  }
  
  /**
   * Must follow each move of the top scorer: an exhausted scorer is removed, otherwise it is
   * re-sorted by its new doc.
   */
  private void pushDown(int target) throws IOException {
    if (target == Integer.MAX_VALUE) {
      queue.pop();
    } else {
      queue.pushDown();
    }
    top = queue.top();
  }
  
  public static RootDocsScorer valueOf(final List<RootDocsScorer> scorers) throws IOException {
    // A minimum of 1 gives a plain union.
    return valueOf(scorers, 1);
  }

  public static RootDocsScorer valueOf(final List<RootDocsScorer> scorers, final int minimum) throws IOException {
    // Fewer scorers than minimum can never match, so null is returned.
    if (scorers.size() < minimum) {
      return null;
    } else if (scorers.size() == 1) {
      // only 1 clause, no union
      return scorers.get(0);
    } else {
      return new RootDocsDisjunction(scorers, minimum);
    }
  }

}
