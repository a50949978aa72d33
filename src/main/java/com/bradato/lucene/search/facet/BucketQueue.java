package com.bradato.lucene.search.facet;

import com.bradato.lucene.util.SortUtils;
import com.bradato.lucene.util.Sortable;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.search.facet.FacetRequest;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

/**
 * A bounded queue of facet buckets. When the buffer is full it is
 * sorted and cut back to the maximum number of buckets; later entries
 * are only kept if they compare above the current top.
 */
abstract class BucketQueue extends BucketSink implements Sortable {
    protected final FacetTerms[] facets;
    protected final int[] slots;
    protected final int[] terms;
    protected final long[] counts;
    protected final int[] segmentIds;
    private int size = 0;
    private int gen = 0;
    protected long topCount;
    protected int topTerm;
    protected FacetTerms topFacet;
    private final int maxBuckets; 
    
    /**
     * Create the BucketQueue.
     * @param malloc - allocation manager
     * @param enums - the collectors for each segment
     * @param request - the request
     * @param maxBuckets - the maximum number of buckets
     * @param capacity - the maximum modulo for the queue
     */
    public BucketQueue(Resources malloc, FacetTermsSource[] enums, FacetRequest request, int maxBuckets, int capacity) {
        // The kept bucket count stays below the buffer size so a free slot remains after a cut.
        this.maxBuckets = Math.min(maxBuckets, capacity - 1);
        facets = new FacetTerms[enums.length];
        for (int i = 0; i < enums.length; i++) {
            facets[i] = enums[i].getTerms(capacity);
        }
        terms = malloc.newIntArray(capacity);
        counts = malloc.newLongArray(capacity);
        segmentIds = malloc.newIntArray(capacity);
        slots = malloc.newIntArray(capacity);
        for (int i = 0; i < slots.length; i++) {
            // Slots start as the identity mapping; sorting then only swaps these indirections.
            slots[i] = i;
        }
    }

    @Override
    public final void add(int segmentId, BytesRef term, long count) throws IOException {
        // Writes into the next free slot, which is only taken if size is advanced.
        int slot = slots[size];
        facets[segmentId].setSlot(term, slot);
        add(segmentId, slot, count);
    }

    @Override
    public final void add(int segmentId, int term, long numDocs) throws IOException {
        int slot = slots[size]; // store the index that contains the data...
        segmentIds[slot] = segmentId;
        terms[slot] = term;
        counts[slot] = numDocs;
        // A rejected entry leaves size unchanged, so its slot is reused by the next add.
        if (gen > 0) { 
            // The queue has been sorted before, so only keep
            // entries that compare above the current top.
            if (compareTop(size) > 0) {
                size++;
            }
        } else {
            size++; // add to the collector
        }
        if (size == slots.length) { // init or run out of space
            // When full, sort and keep the best maxBuckets; their last one becomes the threshold
            // for later adds.
            SortUtils.sort(this, 0, size);
            size = maxBuckets;
            gen++;
            setTop(maxBuckets - 1);
        }
    }
    
    @Override
    public final void getBuckets(FacetBuilder response) throws IOException {
        // Sorts again unless it is already sorted and holds at most maxBuckets.
        if (gen == 0 || size > maxBuckets) {
            SortUtils.sort(this, 0, size);
            gen++;
        }
        size = Math.min(size, maxBuckets);
        for (int i = 0; i < size; i++) {
            int slot = slots[i];
            FacetTerms facet = facets[segmentIds[slot]];
            response.add(facet.getBucket(terms[slot], counts[slot]));
        }
    }

    @Override
    public final void setTop(int i) {
        int slot = slots[i];
        topCount = counts[slot];
        topTerm = terms[slot];
        topFacet = facets[segmentIds[slot]];
    }

    @Override
    public final void swap(int first, int second) {
        int tmp = slots[first];
        slots[first] = slots[second];
        slots[second] = tmp;
    }
}
