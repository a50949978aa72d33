/*
 * Iterates the set bits of a FixedBitSet, skipping any bit that acceptDocs rejects, and scores
 * each hit from a FloatVector. The valueOf factories are the only way to build one: they return
 * null when nothing can match, so callers must treat null as an empty result. nextDoc and advance
 * share a private nextSetBit guard that turns any index at or beyond the set's length into
 * NO_MORE_DOCS.
 */
package com.bradato.lucene.search.query;

import com.bradato.lucene.util.FloatVector;

import java.io.IOException;

import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.FixedBitSet;

/**
 * Matches the set bits in a FixedBitSet.
 */
public final class BitSetScorer extends Scorer
{
    private final FixedBitSet bits;
    private final Bits acceptDocs;
    private final FloatVector scores;
    private final int length;
    /**
     * -1 means not yet positioned, so the first nextDoc starts at bit 0.
     */
    private int doc = -1;


    private BitSetScorer(FixedBitSet bits, Bits acceptDocs, FloatVector scores)
    {
        super(null);
        this.bits = bits;
        this.acceptDocs = acceptDocs;
        this.scores = scores;
        this.length = bits.length();
    }


    public FixedBitSet bitsOrNull()
    {
        // The raw bits are handed out only when no acceptDocs filter applies, because only then do
        // they equal exactly the documents this scorer returns.
        return acceptDocs == null ? bits : null;
    }


    @Override
    public long cost()
    {
        return 0;
    }


    @Override
    public int docID()
    {
        return doc;
    }


    @Override
    public int freq() throws IOException
    {
        return 1;
    }


    @Override
    public float score() throws IOException
    {
        // The score depends on the current document and is looked up in the vector at doc.
        return scores.floatValue(doc);
    }


    @Override
    public int nextDoc() throws IOException
    {
        doc = nextSetBit(doc + 1);

        // Set bits rejected by acceptDocs are stepped over one at a time until an accepted one or
        // the end is found.
        while (doc != NO_MORE_DOCS && acceptDocs != null && !acceptDocs.get(doc))
        {
            doc = nextSetBit(doc + 1);
        }

        return doc;
    }


    @Override
    public int advance(int target) throws IOException
    {
        doc = nextSetBit(target);

        while (doc != NO_MORE_DOCS && acceptDocs != null && !acceptDocs.get(doc))
        {
            doc = nextSetBit(doc + 1);
        }

        return doc;
    }


    private int nextSetBit(int target)
    {
        // FixedBitSet.nextSetBit is only asked about indexes inside the set; any target at or past
        // length counts as exhausted.
        return target < length ? bits.nextSetBit(target) : NO_MORE_DOCS;
    }


    public static BitSetScorer valueOf(FixedBitSet docs, Bits acceptDocs, float score)
    {
        return valueOf(docs, acceptDocs, FloatVector.valueOf(score));
    }


    public static BitSetScorer valueOf(FixedBitSet docs, Bits acceptDocs, FloatVector scores)
    {
        // A null set, or acceptDocs that match nothing, yields no scorer at all.
        if (docs == null || acceptDocs instanceof Bits.MatchNoBits)
        {
            return null;
        }

        // An empty set also yields null instead of a scorer with nothing to return.
        if (docs.nextSetBit(0) == NO_MORE_DOCS)
        {
            return null;
        }

        return new BitSetScorer(docs, acceptDocs, scores);
    }
}
