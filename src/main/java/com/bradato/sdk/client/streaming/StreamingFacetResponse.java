package com.bradato.sdk.client.streaming;

import com.bradato.sdk.search.facet.FacetBucket;
import com.bradato.sdk.search.facet.FacetResponse;

import java.util.Iterator;

/**
 * A facet of a streamed response: the facet itself and its buckets, read one by one as they
 * arrive.
 */
public class StreamingFacetResponse implements Iterable<FacetBucket> {

    private final FacetResponse facetResponse;
    /**
     * Kept as given, not copied, so the iterator is used up by whoever reads it first.
     */
    private final Iterator<FacetBucket> buckets;

    /**
     * @param buckets the buckets; they can be iterated once
     */
    public StreamingFacetResponse(FacetResponse facetResponse, Iterator<FacetBucket> buckets) {
        this.facetResponse = facetResponse;
        this.buckets = buckets;
    }

    /**
     * @return the facet, without its buckets
     */
    public FacetResponse getFacetResponse() {
        return facetResponse;
    }

    /**
     * @return the buckets as they arrive; can be called once
     */
    @Override
    public Iterator<FacetBucket> iterator() {
        // Returns the same iterator each time, so a second for-each loop sees only the buckets the
        // first left unread.
        return buckets;
    }
}
