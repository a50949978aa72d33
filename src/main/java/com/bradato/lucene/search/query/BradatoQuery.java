package com.bradato.lucene.search.query;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;

/**
 * Adds Bradato specific methods to the standard Query class
 */
public abstract class BradatoQuery extends Query
{
    /**
     * Collects terms required to score the query.
     */
    public static interface ScoreTermCollector
    {
        void collect(String field, BytesRef term) throws IOException;
    }


    /**
     * Traverses query looking at tables and flags.
     */
    public abstract void traverse(Set<QueryFlags> flags, Set<String> tables);


    public void annotate(String op, Object query)
    {

    }


    public boolean isMatchNone()
    {
        return false;
    }


    /**
     * Extracts all terms required to score the query.
     */
    public abstract void extractTerms(ScoreTermCollector collector) throws IOException;


    @Override
    public BradatoQuery rewrite(IndexReader reader) throws IOException
    {
        return this;
    }


    @Override
    public final BradatoWeight createWeight(IndexSearcher searcher, boolean needsScores) throws IOException
    {
        // Lucene's boolean needsScores is folded into the int flag word, so subclasses implement
        // only the int overload.
        return createWeight(searcher, QueryFlags.SCORE.apply(0, needsScores));
    }


    public abstract BradatoWeight createWeight(IndexSearcher searcher, int flags) throws IOException;


    /**
     * Creates the weight with the given context installed on the searcher, restoring the previous one afterwards.
     */
    public final BradatoWeight createWeight(BradatoSearcher searcher, WeightContext context, int flags) throws IOException
    {
        // The previous context is kept so that nested weight creation restores the outer context
        // rather than clearing it.
        WeightContext old = searcher.setWeightContext(context);
        try
        {
            return createWeight(searcher, flags);
        }
        finally
        {
            // Restoring in finally keeps the searcher's context correct even when weight creation
            // throws.
            searcher.setWeightContext(old);
        }
    }

    @Override
    public BradatoQuery clone()
    {
        return (BradatoQuery) super.clone();
    }


    protected static boolean equals(float a, float b)
    {
        // Comparing bit patterns makes NaN equal to NaN and keeps 0.0f and -0.0f distinct, unlike
        // ==, so equals stays consistent with hashing.
        return Float.floatToIntBits(a) == Float.floatToIntBits(b);
    }
}
