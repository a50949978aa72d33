package com.bradato.lucene.search.facet;

import com.bradato.lucene.util.BytesRefUtils;
import com.bradato.sdk.search.facet.FacetBucket;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.FacetStatistics;

import org.apache.lucene.util.BytesRef;

/**
 * A FacetTerms for BytesRefs.
 */
public class BytesRefTerms extends FacetTerms implements TermComparator<FacetTerms> {
    /** The backing data that can be cloned. */
    private final FacetTerms terms;
    
    /** The slots for each bytes ref. */
    private final BytesRef[] slots;
    
    /**
     * Create the BytesRefTerms.
     * @param terms - the backing facetTerms
     * @param size - the number of aux slots to allocate
     */
    public BytesRefTerms(FacetTerms terms, int size) {
        this.terms = terms;
        // One reusable BytesRef per queue slot so term bytes from other segments survive.
        this.slots = new BytesRef[size];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new BytesRef();
        }
    }
    
    /**
     * Clones the BytesRefTerms.
     * @param base - the base object
     */
    private BytesRefTerms(BytesRefTerms base) {
        terms = base.terms;
        // Clones share slot storage with the base.
        slots = base.slots;
    }
    
    @Override
    public FacetTerms terms(FacetRequest request) {
        return new BytesRefTerms(this);
    }

    @Override
    public void setSlot(BytesRef term, int slot) {
        BytesRefUtils.copyBytes(slots[slot], term);
    }

    /**
     * Range support is decided by the backing terms.
     */
    @Override
    public boolean supportsRange() { 
        return terms.supportsRange();
    }

    @Override
    public boolean accept(BytesRef term) {
        return terms.accept(term);
    }

    @Override
    public void add(BytesRef term) {
        terms.add(term);
    }

    @Override
    public int capacity() {
        return terms.capacity();
    }

    @Override
    public int maxTerm() {
        return terms.maxTerm();
    }
    
    @Override
    public FacetStatistics getStatistics() {
        // Just pass through the base facet stats
        return terms.getStatistics();
    }

    @Override
    public void seek(int termId) {
        terms.seek(termId);
    }

    @Override
    public int compareTo(FacetTerms o) {
        return terms.compareTo(o);
    }

    @Override
    public Object get(int index) {
        return terms.get(index);
    }

    @Override
    public Object decode(BytesRef term) {
        return terms.decode(term);
    }

    @Override
    public TermComparator getComparator() {
        // We need to do a lookup for this comparison
        return this;
    }
    
    @Override
    protected void addStatistics(int index, long count) {
        // Forward the statistics for the slot's term to the base facetTerms
        terms.addStatistics(slots[index], count);
    }
    
    @Override
    protected void addStatistics(BytesRef term, long count) {
        terms.addStatistics(term, count);
    }

    @Override
    public FacetBucket getBucket(BytesRef term, long count) {
        // Simple pass through to underlying bucket
        return terms.getBucket(term, count);
    }
    
    @Override
    public FacetBucket getBucket(int index, long count) {
        // Simple pass through to underlying bucket
        return terms.getBucket(slots[index], count);
    }
    
    @Override
    public final int compare(FacetTerms a, int at, FacetTerms b, int bt) {
        // Compares the bytes copied into the two slots, not term ids.
        return terms.compare(slots[at], slots[bt]);
    }
}
