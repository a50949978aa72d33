/*
 * Accumulates document-frequency statistics over a field's terms: sum, sum of squares, minimum,
 * maximum, the count of terms and of terms seen in exactly one document. collect(Terms) assigns
 * ordinals 0, 1, 2 in enumeration order, then calls finish, which subclasses override to fill the
 * high-frequency fields. reset restores the starting state so one collector can be reused.
 */
package com.bradato.lucene.search.facet;

import java.io.IOException;

import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * Collects statistics about a set of terms.
 */
class TermStatsCollector {

  protected int maxFreq = 0;
  /**
   * Stays at Integer.MAX_VALUE when no term is collected.
   */
  protected int minFreq = Integer.MAX_VALUE;
  protected long sumFreq = 0;
  protected long sumOfSquares = 0;
  protected int totalTerms = 0;
  protected Bits highFreqTermOrds = null;
  protected int highFreqTerms = 0;
  protected long highFreq = 0;
  protected int oneFreqTerms = 0;

  public void collect(Terms terms) throws IOException {
    if(terms != null){
      TermsEnum iter = terms.iterator();

      int ord = 0;
      BytesRef term = iter.next();
      while(term != null) {
        collect(ord, iter.docFreq());
        ord++;
        term = iter.next();
      }
    }
    finish();
  }

  public void collect(int ord, int freq) {
    sumFreq += freq;
    // Widening before multiplying keeps a frequency of 50000 from overflowing int, since 50000
    // squared exceeds its range.
    sumOfSquares += ((long)freq) * freq;
    maxFreq = Math.max(maxFreq, freq);
    minFreq = Math.min(minFreq, freq);
    if(freq == 1){
      oneFreqTerms++;
    }
    totalTerms++;
  }

  public Bits getMatchAllOrds() {
    return new Bits.MatchAllBits(totalTerms);
  }

  public Bits getHighFreqOrds() {
    // Without a subclass marking high-frequency ords, every ordinal counts as one.
    return highFreqTermOrds == null ? getMatchAllOrds() : highFreqTermOrds;
  }

  public void finish() {
    // No-op as base
  }

  public void reset() {
    maxFreq = 0;
    minFreq = Integer.MAX_VALUE;
    sumFreq = 0;
    sumOfSquares = 0;
    totalTerms = 0;
    highFreqTermOrds = null;
    highFreqTerms = 0;
    highFreq = 0;
    oneFreqTerms = 0;
  }
}
