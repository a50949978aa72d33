/*
 * Walks document ids from 0 up to maxDoc, returning those whose bit is set in docs, or every id
 * when docs is null, each with the same constant score. valueOf returns null for a MatchNoBits
 * filter, and otherwise builds the scorer.
 */
package com.bradato.lucene.search.query;

import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;

/**
 * Matches the set bits in a Bits object, or every document when there is none.
 */
public final class BitsScorer extends Scorer
{
    private final float score;
    /**
     * -1 means unpositioned, so the first nextDoc examines document 0.
     */
    private int doc = -1;
    private final int maxDoc;
    private final Bits docs;


    private BitsScorer(Bits docs, int maxDoc, float score)
    {
        super(null);
        this.docs = docs;
        this.score = score;
        this.maxDoc = maxDoc;
    }


    @Override
    public long cost()
    {
        return 0;
    }


    public Bits bits()
    {
        return this.docs;
    }


    @Override
    public int docID()
    {
        return doc;
    }


    @Override
    public int freq()
    {
        return 1;
    }


    @Override
    public float score()
    {
        return score;
    }


    @Override
    public int nextDoc()
    {
        doc++;

        // With docs null no id is skipped. Example: maxDoc 4 and doc 3 gives doc 4 on the next
        // call, which then becomes NO_MORE_DOCS.
        while (docs != null && doc < maxDoc && !docs.get(doc))
        {
            doc++;
        }

        if (doc == maxDoc)
        {
            doc = NO_MORE_DOCS;
        }

        return doc;
    }


    @Override
    public int advance(int target)
    {
        // Setting doc one below target lets nextDoc's increment land exactly on target.
        doc = target - 1;
        return nextDoc();
    }


    @Override
    public int hashCode()
    {
        return maxDoc;
    }


    @Override
    public boolean equals(Object other)
    {
        if (other instanceof BitsScorer)
        {
            BitsScorer o = (BitsScorer) other;
            // Equality needs the same maxDoc and the very same Bits instance; the score is not
            // compared.
            return maxDoc == o.maxDoc && docs == o.docs;
        }
        return false;
    }


    public static BitsScorer valueOf(Bits docs, int maxDoc, float score)
    {
        if (docs instanceof Bits.MatchNoBits)
        {
            return null;
        }

        return new BitsScorer(docs, maxDoc, score);
    }
}
