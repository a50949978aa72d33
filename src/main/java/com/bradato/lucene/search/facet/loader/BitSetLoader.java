/*
 * Builds one terms facet whose per-term document sets are stored as bit sets in a single shared
 * builder. Each collect call records in offsets where the term's bits begin and then adds the
 * term's postings. The term is kept only when the builder reports that something was added;
 * otherwise its offset slot is overwritten by the next term. finish writes the closing offset,
 * seals the terms and adds the facet, and it closes the builder even if that step throws.
 */
package com.bradato.lucene.search.facet.loader;

import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.search.facet.BitSetFacetDocs;
import com.bradato.lucene.search.facet.Facet;
import com.bradato.lucene.search.facet.FacetTerms;
import com.bradato.lucene.search.facet.TermsFacet;
import com.bradato.lucene.util.BitSetBuilder;
import com.bradato.lucene.util.resources.Resources;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.util.BytesRef;

public final class BitSetLoader extends FacetDocsLoader
{
    private int termId = 0;
    private final int[] offsets;
    private final FacetTerms terms;
    private final BitSetBuilder buffer;
    private final String fieldName;
    
    
    @Override
    public String toString()
    {
        return "BitSet(" + terms.capacity() + ")";
    }
    
    /**
     * offsets holds maxTerms + 1 entries, so kept term i spans offsets[i] to offsets[i+1]; finish
     * fills the extra last slot.
     */
    public BitSetLoader(Resources malloc, FieldDef field, int maxTerms) throws IOException
    {
        this.fieldName = field.getName();
        this.offsets = malloc.newIntArray(maxTerms + 1);
        this.buffer = new BitSetBuilder(malloc);
        this.terms = field.getFacetTerms(malloc, maxTerms);
    }
    
    @Override
    public boolean collect(BytesRef term, int ord, int freq, PostingsEnum docs) throws IOException
    {
        offsets[termId] = buffer.getFilePointer();
        if (buffer.add(docs))
        {
            terms.add(term);
            termId++;
        }
        return true;
    }
    
    @Override
    public void finish(List<Facet> facets, int maxDoc)
    {
        try
        {
            offsets[termId] = buffer.getFilePointer();
            terms.finish();
            facets.add(new TermsFacet(terms, new BitSetFacetDocs(offsets, buffer.toBitSet()), maxDoc));
        }
        finally
        {
            buffer.close();
        }
    }
}
