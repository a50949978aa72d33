/*
 * Builds a terms facet stored per document rather than per term, covering only the ordinals that
 * acceptOrds allows. The constructor first passes over all accepted terms: it marks each document
 * that has postings in bits and adds up each document's occurrences in offsets. It then turns
 * those counts into end offsets and finds the largest per-document count. When that maximum is 1,
 * data holds one char per document, indexed by doc id. Otherwise data is a flat array of totalFreq
 * chars, and collect fills each document's slice from back to front. In the multi-valued form,
 * finish adds no facet when totalFreq is zero.
 */
package com.bradato.lucene.search.facet.loader;

import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.search.facet.Facet;
import com.bradato.lucene.search.facet.FacetDocTerms;
import com.bradato.lucene.search.facet.FacetTermVector;
import com.bradato.lucene.search.facet.FacetTerms;
import com.bradato.lucene.search.facet.TermsFacet;
import com.bradato.lucene.util.resources.Resources;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;

public final class DocTermsLoader extends FacetDocsLoader
{
    private final FixedBitSet bits;
    private int[] offsets;
    private final int maxFreq, totalFreq;
    private int termId = 0;
    private final Bits acceptOrds;
    private final FacetTerms facetTerms;
    private final char[] data;
    
    @Override
    public String toString()
    {
        return (maxFreq == 1 ? "TermVector(" : "DocTerms(") + facetTerms.capacity() + ")";
    }
    
    public DocTermsLoader(Resources malloc, FieldDef field, Bits acceptOrds, Terms terms, int maxTerms, int maxDoc) throws IOException
    {
        this.acceptOrds = acceptOrds;
        this.bits = malloc.newBitSet(maxDoc);
        this.offsets = malloc.newIntArray(maxDoc + 1);
        this.facetTerms = field.getFacetTerms(malloc, maxTerms);
        
        this.totalFreq = count(terms);
        // toOffsets rewrites the counts in place into running end offsets and puts the total in
        // slot maxDoc. For example, counts 2, 0, 3 become 2, 2, 5, and it returns 3.
        this.maxFreq = toOffsets(offsets, maxDoc);
        
        if (maxFreq == 1)
        {
            // In the single-valued case no per-document offsets are needed, so the array is given
            // back through freeIntArray.
            this.offsets = null;
            malloc.freeIntArray(maxDoc + 1);
            this.data = malloc.newCharArray(maxDoc);
        }
        else
            this.data = malloc.newCharArray(totalFreq);
    }
    
    private int count(Terms terms) throws IOException
    {
        int count = 0;
        if (terms != null)
        {
            TermsEnum iter = terms.iterator();
            PostingsEnum docs = null;
            int ord = 0;
            
            for (BytesRef term = iter.next(); term != null; term = iter.next())
            {
                // ord follows enumeration order, so it advances for every term, accepted or not,
                // to stay aligned with acceptOrds and with the ord later passed to collect.
                if (acceptOrds.get(ord))
                {
                    // The previous PostingsEnum is handed back for reuse. FREQS is requested
                    // because count reads freq.
                    docs = iter.postings(null, docs, PostingsEnum.FREQS);
                    count += count(docs);
                }
                ord++;
            } 
        }
        return count;
    }
    
    private int count(PostingsEnum docs) throws IOException
    {
        int count = 0;
        for (int doc = docs.nextDoc(); 
                 doc != DocIdSetIterator.NO_MORE_DOCS;
                 doc = docs.nextDoc())
        {
            final int freq = docs.freq();
            bits.set(doc);
            offsets[doc] += freq;
            
            count += freq;
        }
        return count;
    }
    
    private static int toOffsets(int[] counts, int maxDoc)
    {
        int offset = 0;
        int maxFreq = 0;
        for (int i = 0; i < maxDoc; i++)
        {
            final int freq = counts[i];
            offset += freq;
            counts[i] = offset;
            maxFreq = Math.max(freq, maxFreq);
        }
        counts[maxDoc] = offset;
        return maxFreq;
    }

    @Override
    public boolean collect(BytesRef term, int ord, int freq, PostingsEnum docs) throws IOException
    {
        // Declining an unaccepted ordinal returns false, which lets a ChainLoader pass the term on
        // to its second loader.
        if (!acceptOrds.get(ord))
            return false;
        
        if (maxFreq == 1)
        {
            int doc = docs.nextDoc();
            if (doc != DocIdSetIterator.NO_MORE_DOCS)
            {
                do
                {
                    // The cast to char keeps only the low 16 bits of termId.
                    data[doc] = (char) termId;
                    doc = docs.nextDoc();
                }
                while (doc != DocIdSetIterator.NO_MORE_DOCS);
                facetTerms.add(term);
                termId++;
            }
        }
        else
        {
            if (revert(docs))
            {
                facetTerms.add(term);
                termId++;
            }
        }
        
        return true;
    }
    
    /**
     * Each occurrence steps the document's offset down by one and writes termId there. For
     * example, a document with end offset 5 and freq 3 gets slots 4, 3 and 2, leaving its offset
     * at 2. Once every counted occurrence has been written, offsets[d] has fallen to the start of
     * document d's slice.
     */
    private boolean revert(PostingsEnum docs) throws IOException
    {
        boolean result = false;
        for (int doc = docs.nextDoc(); 
                 doc != DocIdSetIterator.NO_MORE_DOCS;
                 doc = docs.nextDoc())
        {
            for (int freq = docs.freq(); freq > 0; freq--)
            {
                int offset = offsets[doc] - 1;
                data[offset] = (char) termId;
                offsets[doc] = offset;
            }
            result = true;
        }
        return result;
    }
    
    @Override
    public void finish(List<Facet> facets, int maxDoc)
    {
        facetTerms.finish();
        if (maxFreq == 1)
        {
            facets.add(new TermsFacet(facetTerms, new FacetTermVector(bits, data, termId), maxDoc));
        }
        else
        {
            if (totalFreq != 0)
                facets.add(new TermsFacet(facetTerms, new FacetDocTerms(bits, offsets, data, termId), maxDoc));
        }
    }
}
