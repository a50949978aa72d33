/*
 * Loaders receive terms through collect, which returns whether the term was taken. In finish they
 * add what they built to the facet list.
 */
package com.bradato.lucene.search.facet.loader;

import com.bradato.lucene.search.facet.Facet;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.util.BytesRef;

public abstract class FacetDocsLoader
{
    public abstract boolean collect(BytesRef term, int ord, int freq, PostingsEnum docs) throws IOException;
    public abstract void finish(List<Facet> facets, int maxDoc);
}
