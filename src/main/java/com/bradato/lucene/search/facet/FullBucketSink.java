package com.bradato.lucene.search.facet;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

/**
 * A bucket sink that adds every bucket it is given to the response, optionally sorting
 * the response at the end.
 */
public final class FullBucketSink extends BucketSink {
   
   private final FacetBuilder response;
   private final boolean sort;
   /**
    * One terms object per source, indexed by segment id; each is built with a single slot since
    * only conversion to buckets is needed.
    */
   private final FacetTerms[] facets;
   
   public FullBucketSink(FacetTermsSource[] sources, FacetBuilder response, boolean sort) {
      this.response = response;
      this.sort = sort;
      this.facets = new FacetTerms[sources.length];
      for(int i = 0; i < sources.length; i++) {
         this.facets[i] = sources[i].getTerms(1);
      }
   }
   
   /**
    * Adds a bucket for the given term of a specific segment.
    * @param segmentId The segment the term belongs to
    * @param term The term to add
    * @param freq The term's frequency
    */
   @Override
   public void add(int segmentId, BytesRef term, long freq) throws IOException {
      // segmentId must be within the sources array given to the constructor.
      response.add(facets[segmentId].getBucket(term, freq));
   }
      
   /**
    * Adds a bucket for the given slot of a specific segment.
    * @param segmentId The segment the slot belongs to
    * @param value The slot to add
    * @param freq The term's frequency
    */
   @Override
   public void add(int segmentId, int value, long freq) throws IOException {
      response.add(facets[segmentId].getBucket(value, freq));
   }
   
   @Override
   public void getBuckets(FacetBuilder response) {
      // Buckets are already in the response from add(); this only sorts them if requested.
      if(sort) {
         response.sort();
      }
   }
}
