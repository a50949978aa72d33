/*
 * Joins two loaders so that each term goes to the first one that accepts it. collect asks second
 * only when first returns false. finish runs both in order and still finishes second if first
 * throws.
 */
package com.bradato.lucene.search.facet.loader;

import com.bradato.lucene.search.facet.Facet;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.util.BytesRef;

public final class ChainLoader extends FacetDocsLoader
{
    private final FacetDocsLoader first, second;
    
    private ChainLoader(FacetDocsLoader first, FacetDocsLoader second)
    {
        this.first = first;
        this.second = second;
    }
    
    @Override
    public boolean collect(BytesRef term, int ord, int freq, PostingsEnum docs) throws IOException
    {
        if (first.collect(term, ord, freq, docs))
            return true;
        else
            return second.collect(term, ord, freq, docs);
    }
    
    @Override
    public void finish(List<Facet> facets, int maxDoc)
    {
        try
        {
            first.finish(facets, maxDoc);
        }
        finally
        {
            second.finish(facets, maxDoc);
        }
    }
    
    @Override
    public String toString()
    {
        return first.toString() + ", " + second.toString();
    }
    
    /**
     * A null loader drops out: if one side is null the other is returned unchanged, and if both
     * are null the result is null.
     */
    public static FacetDocsLoader valueOf(FacetDocsLoader first, FacetDocsLoader second)
    {
        if (first == null)
            return second;
        else if (second == null)
            return first;
        else
            return new ChainLoader(first, second);
    }
}
