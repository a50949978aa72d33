/*
 * Collects a facet's buckets into a FacetResponse and turns the request's limits into a cutoff and
 * bucket maximum that match is segmented or whole-index. Facet code reads the cutoff to drop low
 * counts and asks getSink for a structure to hold candidates, then toFacetResponse trims the
 * buckets to the maximum and records how long faceting took.
 */
package com.bradato.lucene.search.facet;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.search.facet.DateFacetRequest;
import com.bradato.sdk.search.facet.FacetBucket;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.FacetResponse;
import com.bradato.sdk.search.facet.FacetStatistics;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

public class FacetBuilder {
  
  private static final BradatoLogger log = BradatoLogger.getLogger(FacetBuilder.class);

  protected final FacetRequest request;
  protected final int cutoff; 
  protected final int maxBuckets;
  protected final FacetResponse response;
  
  /**
   * Start of the elapsed facet time that toFacetResponse reports.
   */
  private final long startTime = System.nanoTime();
  private final Resources malloc;
  protected final boolean segmented;
  protected final TimeZone timeZone;
  protected final Locale locale;

  public FacetBuilder(BradatoSearcher searcher,Resources malloc,FacetRequest request,boolean segmented) {
    this.malloc = malloc;
    this.request = request;
    this.response = new FacetResponse(request.getName());
    this.response.setField(request.getField());
    this.segmented = segmented;
    this.locale = searcher.getLocale();
    this.timeZone = searcher.getTimeZone();

    // A negative maximum means unlimited and becomes Integer.MAX_VALUE.
    int requestMaxBuckets = getMaxBuckets(request.getMaxBuckets());
    
    int distMaxBuckets = getMaxBuckets(request.getDistributedMaxBuckets());
    
    if (request instanceof DateFacetRequest) {
      // A cutoff of -1 keeps date buckets with zero counts, and date buckets are never capped.
      cutoff = -1;
      maxBuckets = Integer.MAX_VALUE;
    } else if (segmented) {
      // Segmented results use the looser of the two minimums: minimum 5 and distributed minimum 2
      // give cutoff 1, so counts of 2 and up survive; a maximum of 0 stays 0.
      cutoff = Math.max(0,Math.min(request.getMinBucketCount(),request.getDistributedMinBucketCount())-1);
      maxBuckets = requestMaxBuckets > 0 ? Math.max(requestMaxBuckets, distMaxBuckets) : 0;
    } else {
      // Counts must exceed the cutoff, so minimum 1 gives cutoff 0, and minimum 0 is clamped to
      // the same.
      cutoff = Math.max(0,request.getMinBucketCount()-1);
      maxBuckets = requestMaxBuckets;
    }
  }

  public FacetRequest getRequest() {
    return this.request;
  }

  public int getCutoff() {
    return cutoff;
  }

  public int getMaxBuckets() {
    return maxBuckets;
  }

  public void setDisplayName(String name) {
    response.setDisplayName(name);
  }

  public final BucketSink getSink(FacetTermsSource facet, int totalTerms) {
    return getSink(new FacetTermsSource[]{facet},totalTerms);
  }

  public BucketSink getSink(FacetTermsSource[] facets, int totalTerms) {
    // maxBuckets 0 needs no buckets, and a limit covering all terms keeps every candidate.
    if ( maxBuckets==0 ) return NullBucketSink.getInstance();
    if ( maxBuckets>=totalTerms ) return new FullBucketSink(facets,this,true);
    
    int capacity;
    if(maxBuckets<=1000) { // small, rank via a heap. fill the limit for 1st round.
      // Small limits get a heap of five times the limit: 10 buckets from 1000 terms gives capacity
      // 50.
      capacity = Math.min(totalTerms, maxBuckets*5);
    } else if(maxBuckets>=totalTerms/2) { // a lot of the facet is returned, just use the array (sort later)
      return new FullBucketSink(facets,this,true);
    } else { // big, but not enough for FullBucketSink to be ok
      // The product is taken in long to avoid int overflow; 2000 buckets from 10000 terms gives
      // min(6000, 4000) = 4000.
      capacity = Math.min((int)(((long)totalTerms*3)/5), maxBuckets*2);
    }

    if (request.getSortBy()==FacetRequest.SortBy.COUNT) {
      return new BucketCountQueue(malloc, facets, request, maxBuckets, capacity);
    } else {
      return new BucketLabelQueue(malloc, facets, request, maxBuckets, capacity);
    }
  }

  public void add(FacetBucket bucket) throws IOException {
    response.add(bucket);
  }

  public void setField(String field) {
    response.setField(field);
  }

  public void setStatistics(FacetStatistics stats) {
    response.setStatistics(stats);
  }

  public void setTotalCount(long count) {
    response.setTotalCount(count);
  }

  public void setAttribute(String name, String value) {
    response.setAttribute(name, value);
  }

  public void setAttribute(String name, boolean value) {
    response.setAttribute(name, Boolean.valueOf(value));
  }

  public void setAttribute(String name, int value) {
    response.setAttribute(name, Integer.valueOf(value));
  }

  public void sort() {
    Collections.sort(response.getBuckets(),request.getBucketComparator());
  }

  public FacetResponse toFacetResponse() throws IOException {

    if (maxBuckets==0) {
      response.clear();
    } else if (maxBuckets>0) {
      ArrayList<FacetBucket> buckets = response.getBuckets();
      // Removes buckets from the end until only maxBuckets remain.
      while (buckets.size()>maxBuckets) {
        buckets.remove(buckets.size()-1);
      }
      buckets.trimToSize();
    }
    
    response.setFacetTime(LuceneUtils.nanosToMillis(System.nanoTime()-startTime));
    
    return response;
  }

  private static int getMaxBuckets(int value) {
    return value < 0 ? Integer.MAX_VALUE : value;
  }

}
