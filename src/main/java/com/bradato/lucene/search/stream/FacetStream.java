/*
 * Facet builder that writes buckets to the response stream as they arrive. The facet header is
 * written once, before the first bucket, or on the final response call if no bucket came. After
 * that, each bucket is written directly when maxBuckets is positive. Its sink is a FullBucketSink
 * created with this builder.
 */
package com.bradato.lucene.search.stream;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.facet.BucketSink;
import com.bradato.lucene.search.facet.FacetBuilder;
import com.bradato.lucene.search.facet.FacetTermsSource;
import com.bradato.lucene.search.facet.FullBucketSink;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.platform.streaming.QueryResponseStream;
import com.bradato.sdk.search.facet.FacetBucket;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.FacetResponse;

import java.io.IOException;

public class FacetStream extends FacetBuilder {
    
    private final QueryResponseStream stream;
    /**
     * Stays true until startFacet has been sent, so the header goes out once and ahead of any
     * bucket.
     */
    private boolean headerPending = true;

    public FacetStream(BradatoSearcher searcher, Resources malloc, QueryResponseStream stream, FacetRequest request, boolean segmented) {
        super(searcher, malloc, request, segmented);
        this.stream = stream;
    }
    
    @Override
    public BucketSink getSink(FacetTermsSource[] facets, int totalTerms) {
        return new FullBucketSink(facets, this, false);
    }
    
    private void flushHeader() throws IOException {
        if ( headerPending) {
            this.stream.startFacet(this.response);
            this.headerPending = false;
        }
    }
    
    @Override
    public void add(FacetBucket bucket) throws IOException {
        flushHeader();
        // With maxBuckets zero or less, buckets are not written, though the header still is.
        if (this.maxBuckets > 0) {
            this.stream.writeFacetBucket(bucket);
        }
    }
    
    @Override
    public FacetResponse toFacetResponse()throws IOException {
        // Flushing here makes sure a header is sent even when no bucket was ever added.
        flushHeader();
        return super.toFacetResponse();
    }

}
