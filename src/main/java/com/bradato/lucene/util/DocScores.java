package com.bradato.lucene.util;

import java.io.IOException;

/**
 * Helper class for maintaining and sorting an array of docs and corresponding
 * scores.
 */
public final class DocScores implements Sortable {
  public final int[] docs;
  public final float[] scores;
  
  private int topDoc;
  
  public DocScores(int size) {
    this.docs = new int[size];
    this.scores = new float[size];
  }
  
  /**
   * Sets doc and score at the specified index
   */
  public void set(int i, int doc, float score) {
    docs[i] = doc;
    scores[i] = score;
  }
  
  /**
   * Sorts the docs based on id and swaps the scores accordingly.
   * 
   * @throws IOException
   */
  public void sort() throws IOException {
    // Sorts all slots, so every index must be set first. Unset slots sort as doc 0 with score 0.
    SortUtils.sort(this, 0, docs.length);
  }
  
  @Override
  public int compareTop(int a) {
    // Never returns 0. A doc equal to the top is ranked the same as a smaller one.
    return topDoc < docs[a] ? -1 : 1;
  }

  @Override
  public void setTop(int a) {
    topDoc = docs[a];
  }

  @Override
  public void swap(int a, int b) {
    // Docs and scores move together, so each score stays with its doc.
    int doc = docs[a];
    float score = scores[a];

    docs[a] = docs[b];
    scores[a] = scores[b];

    docs[b] = doc;
    scores[b] = score;
  }
}
