package com.bradato.lucene.search.facet;

import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.search.Sort;
import com.bradato.sdk.search.facet.FacetRequest;

final class BucketLabelQueue extends BucketQueue {
    private final TermComparator tc;
    private final int termOrder;

    /**
     * Create the BucketQueue.
     * @param malloc - allocation manager
     * @param enums - the collectors for each segment
     * @param request - the request
     * @param maxBuckets - the maximum number of buckets
     * @param capacity - the maximum modulo for the queue
     */
    public BucketLabelQueue(Resources malloc, FacetTermsSource[] enums, FacetRequest request, int maxBuckets, int capacity) {
        super(malloc, enums, request, maxBuckets, capacity);
        tc = facets[0].getComparator();
        termOrder = request.getPrimarySortOrder() == Sort.SortOrder.ASCENDING ? 1 : -1;
    }

    @Override
    public int compareTop(int i) {
        int slot = slots[i];
        // The order comes only from labels, with counts ignored.
        return termOrder * tc.compare(topFacet, topTerm, facets[segmentIds[slot]], terms[slot]);
    }
    
}
