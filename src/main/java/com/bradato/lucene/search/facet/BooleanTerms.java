/*
 * Holds the decoded boolean value of each facet term in the order terms are added, and compares or
 * labels terms through those values. maxTerm starts at -1 and add increments it before storing, so
 * the first term lands at index 0 and maxTerm is the last filled index; adding more than count
 * terms runs past the array. seek must be called on both sides before compareTo, since it reads
 * booleanTerm from each.
 */
package com.bradato.lucene.search.facet;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.TermFacetBucket;

import org.apache.lucene.util.BytesRef;

/**
 * A FacetTerms for booleans.
 * 
 */
public final class BooleanTerms extends FacetTerms {
    private static final BooleanTermComparator CMP = new BooleanTermComparator();
    private final Boolean[] terms;
    private int maxTerm = -1;

    /**
     * Create the BooleanTerms.
     * @param malloc - the resources manager
     * @param count - the number of unique terms
     */
    public BooleanTerms(Resources malloc, int count) {
        terms = malloc.newArray(Boolean.class, count);
    }

    /**
     * The copy shares the terms array but keeps its own maxTerm, fixed at the value it had when
     * copied.
     */
    private BooleanTerms(BooleanTerms base) {
        terms = base.terms;
        maxTerm = base.maxTerm;
    }

    @Override
    public FacetTerms terms(FacetRequest request) {
        return new BooleanTerms(this);
    }
    
    @Override
    public int capacity() {
        return terms.length;
    }

    @Override
    public int maxTerm() {
        return maxTerm;
    }

    @Override
    public void seek(int termId) {
        booleanTerm = terms[termId];
    }

    @Override
    public int compareTo(FacetTerms o) {
        // Boolean ordering puts false before true.
        return booleanTerm.compareTo(o.booleanTerm);
    }

    @Override
    public Boolean decode(BytesRef term) {
        return NumberUtils.decodeBoolean(term);
    }

    @Override
    public void add(BytesRef term) {
        maxTerm++;
        terms[maxTerm] = decode(term);
    }

    @Override
    public Boolean get(int index) {
        return terms[index];
    }
    
    @Override
    public TermFacetBucket getBucket(BytesRef term, long count) {
        // Bucket labels come from Boolean.toString, so they read true or false.
        return new TermFacetBucket(decode(term).toString(), count);
    }
    
    @Override
    public TermFacetBucket getBucket(int index, long count) {
        return new TermFacetBucket(get(index).toString(), count);
    }

    @Override
    public TermComparator getComparator() {
        return CMP;
    }
    
    /** Boolean term comparator. */
    private static final class BooleanTermComparator implements TermComparator<BooleanTerms> {
        @Override
        public int compare(BooleanTerms a, int at, BooleanTerms b, int bt) {
            return a.terms[at].compareTo(b.terms[bt]);
        }
    }
}
