/*
 * Passes through the documents of a wrapped scorer, dropping any that also appear in a blacklist
 * iterator. Both iterators only move forward, and curDel remembers the blacklist position between
 * calls, so documents must be requested in increasing order. score, freq and cost come from the
 * wrapped scorer.
 */
package com.bradato.lucene.search.query;

import java.io.IOException;

import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;

/**
 * Matches all the set bits in the score unless the set bit is also in the blacklist.
 */
public class BlacklistScorer extends Scorer
{
    private final Scorer scorer;
    private final DocIdSetIterator blacklist;
    private int curDoc = -1;
    /**
     * Last position returned by the blacklist; -1 until the blacklist is first advanced.
     */
    private int curDel = -1;


    public BlacklistScorer(Scorer scorer, DocIdSetIterator blacklist)
    {
        super((Weight) null);
        this.scorer = scorer;
        this.blacklist = blacklist;
    }


    @Override
    public long cost()
    {
        return scorer.cost();
    }


    @Override
    public float score() throws IOException
    {
        return scorer.score();
    }


    @Override
    public int freq() throws IOException
    {
        return scorer.freq();
    }


    @Override
    public final int docID()
    {
        return curDoc;
    }


    @Override
    public final int nextDoc() throws IOException
    {
        for (curDoc = scorer.nextDoc(); curDoc < NO_MORE_DOCS; curDoc = scorer.nextDoc())
        {
            // The blacklist is advanced only when it lags the candidate, so advance is never asked
            // to go backwards.
            if (curDel < curDoc)
            {
                curDel = blacklist.advance(curDoc);
            }

            // Example: scorer 2, 5, 9 and blacklist 5, 6: 2 is returned with curDel 5, then 5
            // equals curDel and is skipped, and 9 moves curDel to NO_MORE_DOCS and is returned.
            if (curDoc == curDel)
            {
                continue;
            }

            return curDoc;
        }

        return curDoc;
    }


    @Override
    public final int advance(int target) throws IOException
    {
        curDoc = scorer.advance(target);

        if (curDoc < NO_MORE_DOCS)
        {
            if (curDel < curDoc)
            {
                curDel = blacklist.advance(curDoc);
            }

            if (curDoc == curDel)
            {
                // A blacklisted landing spot is left via nextDoc, which keeps skipping until a
                // kept document or the end.
                curDoc = nextDoc();
            }
        }

        return curDoc;
    }
}
