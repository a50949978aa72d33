/*
 * Abstract collector of root documents with separate root and child scores; scorer turns the
 * collected docs into a RootDocsScorer, and toString prints explain().
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.search.query.QueryExplain;

import java.io.IOException;

/**
 * Collects root documents and their scores.
 */
abstract class RootDocs {

  public abstract void add(int doc, float rootScore, float childScore) throws IOException;
  
  public abstract RootDocsScorer scorer(int allmatch) throws IOException;
  
  public abstract QueryExplain explain();
  
  @Override
  public String toString() {
    return explain().toString();
  }
  
}
