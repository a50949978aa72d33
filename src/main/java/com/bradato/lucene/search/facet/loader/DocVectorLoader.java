/*
 * Builds a terms facet for terms whose given freq is exactly 1, keeping one document id per term,
 * indexed by termId. collect declines all other terms by returning false, so a chained loader can
 * take them. finish seals the terms and wraps termDocs.
 */
package com.bradato.lucene.search.facet.loader;

import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.search.facet.Facet;
import com.bradato.lucene.search.facet.FacetDocVector;
import com.bradato.lucene.search.facet.FacetTerms;
import com.bradato.lucene.search.facet.TermsFacet;
import com.bradato.lucene.util.resources.Resources;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.BytesRef;

public class DocVectorLoader extends FacetDocsLoader
{
    private final FacetTerms terms;
    private final int[] termDocs;
    private int termId = 0;

    @Override
    public String toString()
    {
        return "DocVector(" + terms.capacity() + ")";
    }
    
    public DocVectorLoader(Resources malloc, FieldDef field, int maxTerms) throws IOException
    {
        this.terms = field.getFacetTerms(malloc, maxTerms);
        // One slot per possible kept term; termId indexes both this array and the order of terms.
        this.termDocs = malloc.newIntArray(maxTerms);
    }

    @Override
    public boolean collect(BytesRef term, int ord, int freq, PostingsEnum docs) throws IOException
    {
        if (freq == 1)
        {
            int doc = docs.nextDoc();
            // When the postings turn out to be empty, the term is still reported as handled but is
            // not added, so termId does not advance.
            if (doc != DocIdSetIterator.NO_MORE_DOCS)
            {
                terms.add(term);
                termDocs[termId] = doc;
                termId++;
            }
            return true;
        }
        else
            return false;
    }

    @Override
    public void finish(List<Facet> facets, int maxDoc)
    {
        terms.finish();
        facets.add(new TermsFacet(terms, new FacetDocVector(termDocs), maxDoc));
    }
}
