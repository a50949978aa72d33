package com.bradato.lucene.search.facet;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

/**
 * Specifies the contract for something that can be responsible for the final output
 * of a {@link TermSource}'s {@link FacetTerms term collecting} and {@link FacetCollector counting}. 
 * These are typically terminal objects in their facet's pipeline.
 */
public abstract class BucketSink {
    /**
     * Adds the term to the bucket, this is called when the term comes from another collector
     * @param segmentId - the segment id for facet terms from another segment
     * @param term - the term reference with no bytesref
     * @param count - the count
     * @throws IOException - if there was an IO error adding it
     */
    public abstract void add(int segmentId, BytesRef term, long count) throws IOException;

    
    /**
     * Adds the term to the bucket, this is called if the term was collected locally 
     * and we can pull the bytes from the local facet terms.
     * @param segmentId - the segment id for a facet count from segment
     * @param term - the term id
     * @param count - the count
     * @throws IOException - if there was an IO error adding it
     */
    public abstract void add(int segmentId, int term, long count) throws IOException;
    
    /**
     * Add all the buckets to this request.
     * @param response - the response builder
     * @throws IOException - if there was an IO error during the commit
     */
    public abstract void getBuckets(FacetBuilder response) throws IOException;
  
}
