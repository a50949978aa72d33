/*
 * Builds a terms facet whose per-term postings are stored as a stream of variable-length ints in a
 * byte buffer. For each term, compress records where its bytes start and writes each document as a
 * delta from the previous one. The delta's low bit flags whether a frequency follows. Terms whose
 * summed frequency is zero are not added, and the next term's start offset overwrites theirs.
 * finish writes the end offset and adds the facet, and it closes the buffer in every case.
 */
package com.bradato.lucene.search.facet.loader;

import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.search.facet.CompressedFacetDocs;
import com.bradato.lucene.search.facet.Facet;
import com.bradato.lucene.search.facet.FacetTerms;
import com.bradato.lucene.search.facet.TermsFacet;
import com.bradato.lucene.util.ByteBlockBuilder;
import com.bradato.lucene.util.resources.Resources;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.BytesRef;

public final class CompressedLoader extends FacetDocsLoader
{
    private int termId = 0;
    private final int[] offsets;
    private final FacetTerms terms;
    private final ByteBlockBuilder buffer;
    
    @Override
    public String toString()
    {
        return "Compressed(" + terms.capacity() + ")";
    }
    
    public CompressedLoader(Resources malloc, FieldDef field, int maxTerms) throws IOException
    {
        this.offsets = malloc.newIntArray(maxTerms + 1);
        this.buffer = new ByteBlockBuilder(malloc);
        this.terms = field.getFacetTerms(malloc, maxTerms);
    }
    
    @Override
    public boolean collect(BytesRef term, int ord, int freq, PostingsEnum docs) throws IOException
    {
        if (compress(docs))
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
            offsets[termId] = buffer.size();
            terms.finish();
            facets.add(new TermsFacet(terms, new CompressedFacetDocs(offsets, buffer.toByteArray()), maxDoc));
        }
        finally
        {
            buffer.close();
        }
    }
    
    private boolean compress(PostingsEnum docs) throws IOException
    {
        int doc = 0, count = 0;
        offsets[termId] = buffer.size();
        // doc starts at 0, so the first delta is the doc id itself. For example, doc 3 with freq 1
        // and then doc 7 with freq 2 write 6, then 9 and 2.
        for (int next = docs.nextDoc();
                 next != DocIdSetIterator.NO_MORE_DOCS;
                 next = docs.nextDoc())
        {
            final int freq = docs.freq();
            count += freq;
            
            // by assumption, next > doc
            if (freq == 1)
                buffer.writeVInt((next - doc) << 1);
            else
            {
                buffer.writeVInt((next - doc) << 1 | 1);
                buffer.writeVInt(freq);
            }
            doc = next;
        }
        // The term counts as present only when the summed frequency of its postings is nonzero.
        return count != 0;
    }
}
