/*
 * Intersects a wrapped scorer with a FixedBitSet, so only documents that the scorer produces and
 * whose bit is set are returned. nextDoc and advance run the same leapfrog loop, moving whichever
 * side is behind until the two positions meet. docID, score, freq and cost all read the wrapped
 * scorer, so that scorer must stand on each document returned here.
 */
package com.bradato.lucene.search.query;

import java.io.IOException;

import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.FixedBitSet;

public final class BitSetFilter extends Scorer
{
    private final Scorer scorer;
    private final FixedBitSet bits;
    private final int length;


    public BitSetFilter(Scorer scorer, FixedBitSet bits)
    {
        super(null);
        this.scorer = scorer;
        this.bits = bits;
        this.length = bits.length();
    }


    @Override
    public long cost()
    {
        return scorer.cost();
    }


    @Override
    public int docID()
    {
        return scorer.docID();
    }


    @Override
    public int freq() throws IOException
    {
        return scorer.freq();
    }


    @Override
    public float score() throws IOException
    {
        return scorer.score();
    }


    @Override
    public int nextDoc() throws IOException
    {
        int scorerDoc = scorer.nextDoc();
        // Bits at or past the set's length are never probed, and a scorer document there means the
        // bit side is exhausted. Example: the scorer gives 3, 7, 12 and the bits are {5, 12} of
        // length 16; 3 leaps by advance(5) to 7, 7 finds bit 12, the scorer advances to 12 and 12
        // is returned.
        int bitsDoc = scorerDoc < length ? bits.nextSetBit(scorerDoc) : NO_MORE_DOCS;

        for(;;)
        {
            if (scorerDoc != bitsDoc)
            {
                if (scorerDoc < bitsDoc)
                {
                    scorerDoc = scorer.advance(bitsDoc);
                }
                else if (scorerDoc < length)
                {
                    bitsDoc = bits.nextSetBit(scorerDoc);
                }
                else
                {
                    // The scorer is past the end of the bit set, so it is driven to NO_MORE_DOCS,
                    // which keeps the delegated docID() equal to the value returned.
                    return scorerDoc == NO_MORE_DOCS ? scorerDoc : scorer.advance(NO_MORE_DOCS);
                }
            }
            else
            {
                return scorerDoc;
            }
        }
    }


    @Override
    public int advance(int target) throws IOException
    {
        int scorerDoc = scorer.advance(target);
        // Same leapfrog as nextDoc, but the scorer first jumps to target instead of stepping once.
        int bitsDoc = scorerDoc < length ? bits.nextSetBit(scorerDoc) : NO_MORE_DOCS;

        for(;;)
        {
            if (scorerDoc != bitsDoc)
            {
                if (scorerDoc < bitsDoc)
                {
                    scorerDoc = scorer.advance(bitsDoc);
                }
                else if (scorerDoc < length)
                {
                    bitsDoc = bits.nextSetBit(scorerDoc);
                }
                else
                {
                    return scorerDoc == NO_MORE_DOCS ? scorerDoc : scorer.advance(NO_MORE_DOCS);
                }
            }
            else
            {
                return scorerDoc;
            }
        }
    }
}
