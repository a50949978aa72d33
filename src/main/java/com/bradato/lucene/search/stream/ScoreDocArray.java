/*
 * Holds (doc, score) pairs in allocator-provided arrays and sorts them in place through the
 * Sortable callbacks. add fills the arrays until the owner calls flush at capacity, which sorts
 * them and turns them into a temp-file run. reset sorts the remainder and places the cursor on its
 * first entry, so it can be merged as the final in-memory run.
 */
package com.bradato.lucene.search.stream;

import com.bradato.lucene.store.TempFile;
import com.bradato.lucene.util.SortUtils;
import com.bradato.lucene.util.Sortable;
import com.bradato.lucene.util.resources.Resources;

import java.io.IOException;

public final class ScoreDocArray extends ScoreDocBuffer implements Sortable {

  protected int[] docs;

  protected float[] scores;

  public ScoreDocArray(Resources malloc, int capacity) {
    super(malloc);
    docs = malloc.newIntArray(capacity);
    scores = malloc.newFloatArray(capacity);
  }

  public ScoreDocBuffer flush(TempFile temp) throws IOException {
    SortUtils.sort(this, 0, size);
    ScoreDocBuffer f = new ScoreDocReader(temp, this);
    // The reader has already copied every entry, so the arrays are reused for the next run.
    size = 0;
    cursor = -1;
    return f;
  }

  /**
   * No bounds check: callers must flush once size reaches capacity.
   */
  public void add(int doc, float score){
    docs[size] = doc;
    scores[size] = score;
    size++;
  }

  public void reset() throws IOException {
    SortUtils.sort(this, 0, size);
    cursor = 0;
    topDoc = docs[0];
    topScore = scores[0];
  }

  /**
   * Increments the array cursor
   * @return true if cursor < size - 1
   */
  @Override
  public boolean next() throws IOException {
    cursor++;
    if(cursor < size){
      topDoc = docs[cursor];
      topScore = scores[cursor];
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void setTop(int i) {
    topDoc = docs[i];
    topScore = scores[i];

  }

  @Override
  public int compareTop(int i) {
    // Positive when entry i scores higher than the top; equal scores never give 0, e.g. top doc 3
    // against entry doc 7 gives -1.
    int cmp = Float.compare(scores[i], topScore);
    if(cmp == 0){
      return (topDoc < docs[i]) ? -1 : 1;
    } else {
      return cmp;
    }
  }

  @Override
  public void swap(int a, int b) {
    int doc = docs[a];
    float score = scores[a];
    docs[a] = docs[b];
    scores[a] = scores[b];
    docs[b] = doc;
    scores[b] = score;
  }

  @Override
  public void close() {
    // Returns both arrays to the allocator by length; the buffer cannot be used afterwards.
    int docs = this.docs.length;
    int scores = this.scores.length;
    this.docs = null;
    this.scores = null;
    malloc.freeIntArray(docs);
    malloc.freeFloatArray(scores);
  }

}
