/*
 * Builds a terms facet with plain int postings lists. Each kept term's doc ids are appended to one
 * growable int buffer, with a doc repeated once per occurrence. offsets marks where each term's
 * run starts. A term with no postings leaves the buffer size unchanged, so it is not kept, and the
 * next term reuses its offset slot. finish adds the closing offset and the facet.
 */
package com.bradato.lucene.search.facet.loader;

import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.search.facet.Facet;
import com.bradato.lucene.search.facet.FacetTermDocs;
import com.bradato.lucene.search.facet.FacetTerms;
import com.bradato.lucene.search.facet.TermsFacet;
import com.bradato.lucene.util.IntegerArrayBuilder;
import com.bradato.lucene.util.resources.Resources;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.BytesRef;

public class InvertedLoader extends FacetDocsLoader
{
    private static final int MAX_BUFFER_SIZE = 16384;
    private static final int MIN_BUFFER_SIZE = 256;
    
    private final FacetTerms terms;
    private final IntegerArrayBuilder buffer;
    private final int[] offsets;
    private int termId = 0;

    @Override
    public String toString()
    {
        return "Inverted(" + terms.capacity() + ")";
    }

    public InvertedLoader(Resources malloc, FieldDef field, int maxTerms, int maxDoc) throws IOException
    {
        this.terms = field.getFacetTerms(malloc, maxTerms);
        this.offsets = malloc.newIntArray(maxTerms + 1);
        this.buffer = new IntegerArrayBuilder(malloc, getBufferSize(maxDoc));
    }
    
    /**
     * The size given to the builder is maxDoc clamped to the range 256 to 16384. For example,
     * maxDoc 100 gives 256 and maxDoc 50000 gives 16384.
     */
    private static final int getBufferSize(int maxDoc)
    {
        return Math.max(MIN_BUFFER_SIZE, Math.min(MAX_BUFFER_SIZE, maxDoc));
    }

    @Override
    public boolean collect(BytesRef term, int ord, int freq, PostingsEnum docs) throws IOException
    {
        if (load(docs))
        {
            terms.add(term);
            termId++;
        }
        return true;
    }
    
    @Override
    public void finish(List<Facet> facets, int maxDoc)
    {
        offsets[termId] = buffer.size();
        terms.finish();
        facets.add(new TermsFacet(terms, new FacetTermDocs(offsets, buffer.toArray()), maxDoc));
    }
    
    private boolean load(PostingsEnum docs) throws IOException
    {
        final int startOffset = buffer.size();
        for (int doc = docs.nextDoc(); 
                 doc != DocIdSetIterator.NO_MORE_DOCS;
                 doc = docs.nextDoc())
        {
            // A doc is repeated once per occurrence, so doc 4 with freq 3 adds 4, 4, 4, and a
            // term's run length equals its total occurrences.
            for (int f = docs.freq(); f > 0; f--)
                buffer.add(doc);
        }
        offsets[termId] = startOffset;
        return startOffset != buffer.size();
    }
}
