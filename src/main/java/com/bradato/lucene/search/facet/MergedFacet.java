/*
 * Merges facet data from several index segments into a single facet by holding the per-segment
 * facets and delegating to each of them. The second constructor drops null segments and packs the
 * rest to the front, so segmentCount, not the array length, bounds every loop over segments. Term
 * enumeration goes through MergedFacetEnum, which collects one enum per non-null segment and
 * flattens nested MergedFacets so that every enum's segmentId is its position in one shared list.
 * Counting then drains the enums through the top field that heapify sets and that each pushDown
 * replaces.
 */
package com.bradato.lucene.search.facet;

import com.bradato.lucene.search.facet.date.DateFacetBuckets;
import com.bradato.lucene.search.facet.date.DateFacetBuilder;
import com.bradato.lucene.util.DocIdList;
import com.bradato.lucene.util.SegmentOffsets;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.search.facet.FacetRange;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.FacetStatistics;
import com.bradato.sdk.search.facet.RangeFacetBucket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MergedFacet extends Facet {
  
  private final Facet[] segments;
  private final int[] segmentOffsets;
  private final int maxDoc;
  private final int segmentCount;
   
  public MergedFacet(List<Facet> segments, int maxDoc) {
    this.segmentCount = segments.size();
    this.segments = segments.toArray(new Facet[segmentCount]);
    this.segmentOffsets = new int[segmentCount];
    this.maxDoc = maxDoc;
  }
  
  /**
   * Each kept facet takes the offset of its original index, so [A, null, B] becomes A with
   * getOffset(0) and B with getOffset(2), and count ends at 2.
   */
  public MergedFacet(Facet[] segments, SegmentOffsets offsets) throws BradatoIOException {
    maxDoc = offsets.maxDoc();
    
    // remove null facets from segments
    int count = 0;
    // Working on a clone means compaction never writes into the caller's array; slots at or past
    // count keep stale entries but are never read.
    this.segments = segments.clone();
    this.segmentOffsets = new int[this.segments.length];
    for(int i = 0; i < this.segments.length; i++) {
      if(segments[i] != null) {
        this.segments[count] = segments[i];
        this.segmentOffsets[count] = offsets.getOffset(i);  
        count++;  
      }
    }
    this.segmentCount = count;
  }

  @Override
  public int maxDoc() {
    return maxDoc;
  }
  
  @Override
  protected boolean supportsRange() {
    for(int i = 0; i < segmentCount; i++) {
      if(!segments[i].supportsRange()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public long dateResolution() {
    // Takes the resolution from the first segment alone, and falls back to 1 when there are none.
    return segmentCount != 0 ? segments[0].dateResolution() : 1;
  }
  
  @Override
  public FacetEnum terms(FacetRequest request, DocIdList... filter) throws IOException {
    return new MergedFacetEnum(request, filter);
  }
  
  /**
   * Appends this facet's segment enums to an outer list, so a MergedFacet nested in another one
   * contributes its enums directly rather than a second merging layer.
   */
  protected void terms(List<FacetEnum> sink, FacetRequest request, DocIdList... filter) throws IOException {
    for(int i = 0; i < segmentCount; i++) {
      FacetEnum e = segments[i].terms(request, filter);
      if(e != null) {
        // segmentId is set to the enum's index in the sink, which is how BucketSink.add later
        // refers back to the enum.
        e.segmentId = sink.size();
        sink.add(e);
      }
    }
  }
  
  private final class MergedFacetEnum extends FacetEnum {
    private FacetEnum[] enums;
    private FacetEnum top;
    private final int totalTerms;
    private FacetTerms segmentTerms;
    
    public MergedFacetEnum(FacetRequest request, DocIdList[] filter) throws IOException {
      super(null);
      int terms = 0;
      List<FacetEnum> enumList = new ArrayList<FacetEnum>(segmentCount);
      for(int i = 0; i < segmentCount; i++) {
        if(segments[i] != null) {
          if(segments[i] instanceof MergedFacet) {
            ((MergedFacet) segments[i]).terms(enumList, request, filter[i]);
          } else {
            FacetEnum e = segments[i].terms(request, filter[i]);
            if(e != null) {
              e.segmentId = enumList.size();
              enumList.add(e);
            }
          }
        }
      }
      this.enums = enumList.toArray(new FacetEnum[enumList.size()]);
      // totalTerms is the sum of each enum's maxTerm(), and it is passed to getSink when buckets
      // are collected.
      for(FacetEnum e: enums) {
        terms += e.terms.maxTerm();
      }
      this.top = heapify(enums);
      this.totalTerms = terms;
    }

    @Override
    public RangeFacetBucket getBucket(FacetRange range, long count) {
      return enums[0].getBucket(range, count);
    }
    
    @Override
    public void addStatistics() {
      // Relies on a prior next() that returned true; until then segmentTerms is null.
      segmentTerms.addStatistics(termId, numValues);
    }
    
    @Override
    public DateFacetBuckets facet(DateFacetBuilder b) throws IOException {
      List<DateFacetBuckets> s = new ArrayList<DateFacetBuckets>(enums.length);
      for(int i = 0; i < enums.length; i++) {
        // A false return from the builder ends the merge at once and yields null, without merging
        // what has been collected so far.
        if(!b.add(s, enums[i].facet(b))) {
          return null;
        }
      }
      return b.merge(s);
    }
    
    @Override
    public boolean next() throws IOException {
      // Copies the current enum's terms, termId and numValues before pushDown replaces top, so
      // addStatistics works on the term just returned; once top is null the enumeration is
      // exhausted.
      if(top != null) {
        segmentTerms = top.terms;
        this.termId = top.termId;
        this.numValues = top.numValues;
        this.top = top.pushDown();
        return true;
      }
      return false;
    }
    
    @Override
    public void facet(FacetBuilder response) throws IOException {
      BucketSink sink = response.getSink(enums, totalTerms);
      int cutoff = response.getCutoff();
      long totalCount = 0;
      // Drains the enumeration, so a later next() returns false.
      while(top != null) {
        long count = top.numValues;
        if(count != 0) {
          totalCount += count;
          top.terms.addStatistics(top.termId, count);
        }
        // Only counts strictly above the cutoff become buckets; with a cutoff of 0, a count of 0
        // is dropped, but every count still adds to totalCount.
        if(count > cutoff) {
          sink.add(top.segmentId, top.termId, count);
        }
        
        top = top.pushDown();
      }
      sink.getBuckets(response);
      response.setTotalCount(totalCount);
    }

    @Override
    public long numDocs(FacetRange range) throws IOException {
      long count = 0;
      for(int i = 0; i < enums.length; i++) {
        count += enums[i].numDocs(range);
      }
      return count;
    }
    
    @Override
    public FacetStatistics getStatistics() {
      // The first enum's statistics object is kept and the others are added into it; with no enums
      // the result is null.
      FacetStatistics stats = null;
      for(int i = 0; i < enums.length; i++) {
        if(stats == null) {
          stats = enums[i].getStatistics();
        } else {
          stats.add(enums[i].getStatistics());
        }
      }
      return stats;
    }
  }
}
