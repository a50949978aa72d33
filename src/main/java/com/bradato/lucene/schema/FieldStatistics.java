/*
 * Keeps per-field counters for facet and terms loading, facet requests and memory use in atomic
 * longs, so threads can update and read them without locking. The counters are protected, so
 * subclasses and same-package code can update them. Public getters read the counters, and each
 * average is computed on read by dividing a running total by its count.
 */
package com.bradato.lucene.schema;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Provides various statistics and metrics for a field.
 */
public class FieldStatistics {

  protected final AtomicLong facetLoadTime = new AtomicLong();
  protected final AtomicLong facetLoadCount = new AtomicLong();
  protected final AtomicLong facetLoadTimeTotal = new AtomicLong();
  protected final AtomicLong facetRequestTime = new AtomicLong();
  protected final AtomicLong facetRequests = new AtomicLong();
  
  protected final AtomicLong termsLoadTime = new AtomicLong();
  protected final AtomicLong termsLoadCount = new AtomicLong();
  protected final AtomicLong termsLoadTimeTotal = new AtomicLong();
  
  protected final AtomicLong memUsage = new AtomicLong();

  /**
   * Zeroes the request and load counts and totals, so the averages start over.
   */
  public void resetStatistics() {
    facetLoadCount.set(0L);
    facetLoadTimeTotal.set(0L);
    facetRequestTime.set(0L);
    facetRequests.set(0L);
    
    termsLoadTime.set(0L);
    termsLoadCount.set(0L);
    termsLoadTimeTotal.set(0L);
  }
  
  public long getMemoryUsage() {
    return memUsage.get();
  }

  public long getFacetRequests() {
    return facetRequests.get();
  }
  
  /**
   * Average time per request: 500 over 4 requests gives 125, and integer division drops any
   * remainder.
   */
  public long getAverageFacetTime() {
    return divide(facetRequestTime, facetRequests);
  }
  
  public long getFacetLoadCount() {
    return facetLoadCount.get();
  }
  
  public long getFacetLoadTime() {
    return facetLoadTime.get();
  }
  
  public long getAverageFacetLoadTime() {
    return divide(facetLoadTimeTotal, facetLoadCount);
  }
  
  public long getTermsLoadCount() {
    return termsLoadCount.get();
  }
  
  public long getTermsLoadTime() {
    return termsLoadTime.get();
  }
  
  public long getAverageTermsLoadTime() {
    return divide(termsLoadTimeTotal, termsLoadCount);
  }
  
  /**
   * Reads count once and returns 0 when it is zero, so there is no division by zero. Total and
   * count are read separately, so an update landing between the two reads can skew a single
   * result.
   */
  private static long divide(AtomicLong total, AtomicLong count) {
    final long c = count.get();
    return c == 0 ? 0 : total.get() / c;
  }
  
}
