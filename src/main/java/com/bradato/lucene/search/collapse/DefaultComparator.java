/*
 * Compares group candidates by score alone, in either direction, and builds the final score-based
 * document sort. setTop stores the candidate's score, and greaterThan tests whether it ranks ahead
 * of a stored score. The per-segment setSegment hook does nothing because only scores are
 * compared.
 */
package com.bradato.lucene.search.collapse;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.sort.DocumentSort;
import com.bradato.lucene.search.sort.FloatVectorComparator;
import com.bradato.lucene.util.FloatVector;
import com.bradato.lucene.util.SegmentOffsets;
import com.bradato.sdk.search.Sort;

import java.io.IOException;

final class DefaultComparator extends GroupByComparator {  
  private final Sort sort;
  private final int lessThan;
  private final int greaterThan;
  private float currentScore;
    
  public DefaultComparator(BradatoSearcher searcher, boolean descending) {
    super(searcher);
    
    // Descending maps a higher score to -1, so greaterThan is true when the candidate scores
    // higher; ascending flips both signs so that the lower score wins.
    if (descending) {
      this.sort = new Sort(".score", Sort.SortOrder.DESCENDING);
      this.lessThan = 1;
      this.greaterThan = -1;
    } else {
      this.sort = new Sort(".score", Sort.SortOrder.ASCENDING);
      this.lessThan = -1;
      this.greaterThan = 1;
    }
  }
  
  @Override
  public void setSegment(int segmentId, int segmentOffset) { }
  
  @Override
  public void setTop(int doc, float score) {
    this.currentScore = score;
  }
  
  @Override
  public boolean greaterThan(int segmentId, int offset, int doc, FloatVector scores) throws IOException {
    // For example, when descending, a candidate with 2.5 against a stored 1.0 gives compare = -1,
    // so the candidate takes the key.
    return compare(currentScore, scores.floatValue(doc)) < 0; 
  }
  
  @Override
  public DocumentSort getSort(SegmentOffsets offsets, SegmentDocs[] docs) { 
    FloatVector[] scores = new FloatVector[docs.length];
    
    // Each segment's kept score vector is indexed by segment ordinal, matching the per-segment
    // docs array.
    for (int i = 0;i < docs.length;i++)
      scores[i] = docs[i].getScores();

    FloatVectorComparator comparator = new FloatVectorComparator(scores, sortInfo, sort.isAscending(), 0);
    return new DocumentSort(offsets, comparator);
  }
  
  private final int compare(float a, float b) {
    if(a > b)
      return greaterThan;
    
    if(a < b)
      return lessThan;
    
    // When neither value is greater, their bit patterns decide. For example, -0.0 has a smaller
    // int bit pattern than +0.0, so it counts as lessThan.
    int x = Float.floatToIntBits(a), y = Float.floatToIntBits(b);
    if (x == y) { // deal with +0 vs -0
      return 0;
    }

    return x < y ? lessThan : greaterThan;
  }
}
