/*
 * Intersects several RootDocsScorers. Construction moves each one to its first doc and sorts them,
 * and valueOf aligns them once before handing the conjunction out. nextDoc and advance then
 * leapfrog the iterators from the last one. Scores combine as the maximum root score and the sum
 * of child scores.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.util.SortUtils;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.search.Scorer;

/**
 * Conjunction of scorers.
 */
final class RootDocsConjunction extends RootDocsScorer {

  private final RootDocsScorer[] iters;
  private final int last;
  
  private RootDocsConjunction(List<RootDocsScorer> scorers) throws IOException {
    this.iters = scorers.toArray(new RootDocsScorer[scorers.size()]);
    this.last = iters.length - 1;
    // An empty sub-scorer means no intersection, so doc is set to MAX_VALUE and the sort is
    // skipped.
    for (int i = 0; i < iters.length; i++) {
      if (iters[i].nextDoc() == Integer.MAX_VALUE) {
        doc = Integer.MAX_VALUE;
        return;
      }
    }
    SortUtils.sort(iters);
  }
  
  @Override
  public void computeScore() throws IOException {
    iters[0].computeScore();
    rootScore = iters[0].rootScore;
    childScore = iters[0].childScore;
    for (int i = 1; i < iters.length; i++) {
      iters[i].computeScore();
      rootScore = Math.max(rootScore, iters[i].rootScore);
      childScore += iters[i].childScore;
    }
  }
  
  @Override
  public int nextDoc() throws IOException {
    if (doc == -1) {
      // start position has already been set up by valueOf
      doc = iters[last].doc;
      return doc;
    } else {
      // Moves the last iterator past the current doc; doNext then realigns the others on its new
      // position.
      iters[last].nextDoc();
      doc = doNext();
      return doc;
    }
  }

  @Override
  public int advance(int target) throws IOException {
    // advance the last iterator, then realign the others on it
    if (iters[last].docID() < target) {
      iters[last].advance(target);
    }
    doc = doNext();
    return doc;
  }

  /**
   * Starting from the last iterator's doc d, cycles through the iterators in order, advancing each
   * one behind d and taking its result as the new d, and stops at the first iterator not behind d.
   * For example, if the last is at 7, iters[0] at 3 advances to 9, and iters[1] at 9 ends the
   * loop, the result is 9.
   */
  private int doNext() throws IOException {
    int d = iters[last].doc;
    int i = 0;
    RootDocsScorer iter = iters[i];
    while (iter.docID() < d) {
      d = iter.advance(d);
      i = (i + 1) % iters.length; // 0, 1 ... last, 0, 1 ...
      iter = iters[i];
    }
    return d;
  }
  
  public static RootDocsScorer valueOf(final List<RootDocsScorer> scorers) throws IOException {
    if (scorers.size() == 1) {
      // only 1 clause, no intersection
      return scorers.get(0);
    } else {
      RootDocsConjunction scorer = new RootDocsConjunction(scorers);
      // doNext runs once here so nextDoc can return the aligned doc; the result is null when a
      // scorer is empty or no common doc is found.
      if (scorer.doc == Integer.MAX_VALUE || scorer.doNext() == Integer.MAX_VALUE) {
        // no matches for these iterators
        return null;
      } else {
        return scorer;
      }
    }
  }

  public static Scorer valueOf(final List<RootDocsScorer> scorers, final ClauseFilter filter) throws IOException {
    RootDocsScorer scorer = valueOf(scorers);
    if (scorer != null) {
      // A non-null filter wraps the conjunction; otherwise the conjunction is returned as the
      // Scorer.
      return (filter != null) ? filter.scorer(scorer) : scorer;
    } else {
      return null;
    }
  }
  
}
