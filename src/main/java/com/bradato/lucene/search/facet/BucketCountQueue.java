package com.bradato.lucene.search.facet;

import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.search.Sort;
import com.bradato.sdk.search.facet.FacetRequest;

/**
 * The primary queue sorting by count then the secondary sort 
 * is the label.
 */
final class BucketCountQueue extends BucketQueue {
    private final int primaryGt;
    private final int primaryLt;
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
    public BucketCountQueue(Resources malloc, FacetTermsSource[] enums, FacetRequest request, int maxBuckets, int capacity) {
        super(malloc, enums, request, maxBuckets, capacity);
        tc = facets[0].getComparator();
        // The label order breaks ties between equal counts.
        termOrder = request.getSecondarySortOrder() == Sort.SortOrder.ASCENDING ? 1 : -1;
        if (request.getPrimarySortOrder() == Sort.SortOrder.ASCENDING) {
            primaryGt = 1;
            primaryLt = -1;
        } else {
            primaryGt = -1;
            primaryLt = 1;
        }
    }
    
    @Override
    public int compareTop(int i) {
        int slot = slots[i];
        long count = counts[slot];
        // Equal counts fall back to the label comparison.
        if (count == topCount) {
            return termOrder * tc.compare(topFacet, topTerm, facets[segmentIds[slot]], terms[slot]);
        } else if (topCount < count) {
            return primaryLt;
        } else {
            return primaryGt;
        }
    }

}
