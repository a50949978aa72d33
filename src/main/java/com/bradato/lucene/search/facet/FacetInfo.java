/*
 * Holds a facet field's term statistics: number of terms, total postings, minimum and maximum
 * frequency and sum of squared frequencies. It also holds the field's term limit and an outlier
 * cutoff derived from those figures. FacetLoader reads terms, maxTerms, totalFreq and
 * outlierCutoff to pick a storage layout and to rank terms.
 */
package com.bradato.lucene.search.facet;

import com.bradato.lucene.schema.FieldProperties;

public final class FacetInfo {

  // parameters
  protected int terms;
  protected int totalTerms;
  protected Number minTerm;
  protected Number maxTerm;
  
  protected final int numDocs;
  protected final int maxFreq;
  protected final int minFreq;
  protected final long totalFreq;
  protected final long sumOfSquares;

  protected final int maxTerms;
  protected final int outlierCutoff;
  
  protected FacetInfo(int numDocs, int totalTerms, long totalFreq) {
    this.terms = 0;
    this.totalTerms = 0;
    this.minTerm = null;
    this.maxTerm = null;
    this.numDocs = numDocs;
    this.totalTerms = totalTerms;
    this.totalFreq = totalFreq;
    
    this.maxFreq = 0;
    this.minFreq = 0;
    this.sumOfSquares = 0L;
    this.maxTerms = Integer.MAX_VALUE;
    this.outlierCutoff = Integer.MAX_VALUE;
  }
  
  protected FacetInfo(TermStatsCollector stats, FieldProperties properties, int numDocs) {
    this.terms = 0;
    this.totalTerms = 0;
    this.minTerm = null;
    this.maxTerm = null;
    this.numDocs = numDocs;
    this.maxTerms = properties.facetMaxTerms;
    this.maxFreq = stats.maxFreq;
    this.minFreq = stats.minFreq;
    this.terms = stats.totalTerms;
    this.totalTerms = stats.totalTerms;
    this.totalFreq = stats.sumFreq;
    this.sumOfSquares = stats.sumOfSquares;
    
    // A factor under 0.0001 disables the cutoff; otherwise cutoff is mean + factor*stddev
    // truncated, so mean 10, stddev 4 and factor 2 give 18.
    if ( properties.facetOutlierFactor < 0.0001 ) {
      this.outlierCutoff = Integer.MAX_VALUE;
    } else {
      this.outlierCutoff = (int)(mean()+properties.facetOutlierFactor*stddev());
    }
  }
  
  public Number minTerm() {
    return this.minTerm;
  }
  public Number maxTerm() {
    return this.maxTerm;
  }
  public int numDocs() {
    return this.numDocs;
  }
  
  public int numTerms() {
    return totalTerms;
  }
  
  public long numValues() { 
    return totalFreq;
  }
  
  public double mean() {
    // With totalTerms zero, the double division gives a non-finite result.
    return ((double)totalFreq)/totalTerms;
  }
  
  public double stddev () {
    double mean = mean();
    // Sample standard deviation sqrt((sum of squares − n·mean²)/(n−1)); with a single term the
    // divisor is zero.
    return Math.sqrt((sumOfSquares-totalTerms*mean*mean)/(totalTerms-1));
  }
  
  @Override
  public String toString() {
    return String.format("terms=%d, freq=%d, minFreq=%d, maxFreq=%d, avgFreq=%d, stddev=%.3f", 
        totalTerms, totalFreq,minFreq,maxFreq,(long)mean(),stddev());
  }
  
  
}
