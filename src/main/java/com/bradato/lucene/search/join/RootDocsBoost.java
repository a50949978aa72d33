package com.bradato.lucene.search.join;

import java.io.IOException;

/**
 * Boost with the given scorer.
 */
final class RootDocsBoost extends RootDocsScorer {

  private final RootDocsScorer search;
  private final RootDocsScorer boost;
  
  /**
   * Create a new root docs boost.
   * @param search The scorer providing the matches.
   * @param boost The scorer providing the boost.
   */
  private RootDocsBoost(RootDocsScorer search, RootDocsScorer boost) {
    this.search = search;
    this.boost = boost;
  }

  /**
   * Matches and root order come from search only; boost adds score but never adds or removes
   * documents.
   */
  @Override
  public void computeScore() throws IOException {
    // copy scores
    search.computeScore();
    rootScore = search.rootScore;
    childScore = search.childScore;
    
    // add boost
    if (boost.doc < search.doc) {
      // Boost advances lazily, only when it is behind the current document, so it is never moved
      // backward.
      boost.advance(search.doc);
    }
    if (boost.doc == search.doc) {
      boost.computeScore();
      // Root scores take the maximum while child scores add up, the same rule used for
      // conjunctions and disjunctions.
      rootScore = Math.max(this.rootScore, boost.rootScore);
      childScore = this.childScore + boost.childScore;
    }
  }
  
  @Override
  public int nextDoc() throws IOException {
    doc = this.search.nextDoc();
    return doc;
  }

  @Override
  public int advance(int target) throws IOException {
    doc = this.search.advance(target);
    return doc;
  }

  public static RootDocsScorer valueOf(RootDocsScorer search, RootDocsScorer boost) {
    if (boost == null) {
      // Without a boost the search scorer is used as it is; without a search scorer there are no
      // matches.
      return search;
    }
    if (search == null) {
      return null;
    }
    return new RootDocsBoost(search, boost);
  }

}
