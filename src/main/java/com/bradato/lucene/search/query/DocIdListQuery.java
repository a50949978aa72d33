/*
 * Matches a fixed set of documents given as one DocIdList per index segment. The weight ignores
 * scoring flags and normalization and hands each segment its list's scorer, chosen by the
 * segment's ordinal. The query contributes no terms, flags or tables, and its equality and hash
 * follow the list array element by element.
 */
package com.bradato.lucene.search.query;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.util.DocIdList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;

public class DocIdListQuery extends BradatoQuery
{
    /**
     * Indexed by segment ordinal, so the array must hold an entry for each leaf of the reader it
     * is run against.
     */
    private final DocIdList[] docs;


    public DocIdListQuery(DocIdList[] docs)
    {
        this.docs = docs;
    }


    @Override
    public int hashCode()
    {
        return Arrays.hashCode(docs);
    }


    @Override
    public void extractTerms(ScoreTermCollector collector) throws IOException
    {
    }


    @Override
    public void traverse(Set<QueryFlags> flags, Set<String> tables)
    {
    }


    /**
     * The searcher and flags play no part; the weight reads docs from the enclosing query.
     */
    @Override
    public BradatoWeight createWeight(IndexSearcher searcher, int flags)
    {
        return new DocIdListWeight();
    }


    @Override
    public boolean equals(Object other)
    {
        if (other instanceof DocIdListQuery)
        {
            return Arrays.equals(docs, ((DocIdListQuery) other).docs);
        }
        return false;
    }


    @Override
    public String toString(String defaultField)
    {
        return "DocIdList";
    }


    public class DocIdListWeight extends BradatoWeight
    {
        public DocIdListWeight()
        {
            super(DocIdListQuery.this);
        }


        @Override
        public QueryExplain explain()
        {
            return null;
        }


        @Override
        public final void resolve(BradatoSearcher searcher) throws IOException
        {
        }


        @Override
        public float getValueForNormalization()
        {
            // A fixed 1 with an empty normalize means the query norm has no effect on this weight.
            return 1f;
        }


        @Override
        public void normalize(float norm, float topLevelBoost)
        {
        }


        @Override
        public Scorer scorer(LeafReaderContext segment, Bits acceptDocs) throws IOException
        {
            // The segment's ordinal picks its list; the list's own scorer applies acceptDocs.
            return docs[segment.ord].scorer(acceptDocs);
        }


        @Override
        public final Explanation explain(LeafReaderContext segment, Bits acceptDocs, int doc) throws IOException
        {
            // Explanations are not available for this weight.
            throw new UnsupportedOperationException();
        }
    }
}
