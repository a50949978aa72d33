package com.bradato.lucene.search.join;

import java.io.IOException;

/**
 * Filters a set of root docs with a clause filter.
 */
final class RootDocsFilter extends RootDocsScorer {

  private final RootDocsScorer scorer;
  private final ClauseFilter filter;
  
  /**
   * Create a new filtered scoring filter.
   * @param scorer The scorer.
   * @param filter The filter.
   */
  public RootDocsFilter(RootDocsScorer scorer, ClauseFilter filter) {
    this.scorer = scorer;
    this.filter = filter;
  }

  @Override
  public void computeScore() throws IOException {
    scorer.computeScore();
    rootScore = scorer.rootScore;
    // The filter score belongs to the doc most recently accepted by add(), which is the current
    // doc.
    childScore = scorer.childScore + filter.score();
  }

  @Override
  public int nextDoc() throws IOException {
    return doNext(scorer.nextDoc());
  }

  @Override
  public int advance(int target) throws IOException {
    return doNext(scorer.advance(target));
  }
  
  private int doNext(int next) throws IOException {
    while (next < Integer.MAX_VALUE) {
      // add() both tests the doc and records the filter's per-document state that score() reads
      // later.
      if (filter.add(next)) {
        doc = next;
        return doc;
      } else {
        next = scorer.nextDoc();
      }
    }
    // Leaves doc at MAX_VALUE once the scorer is exhausted.
    doc = next;
    return doc;
  }
  
}
