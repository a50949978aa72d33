/*
 * Holds a boost and turns it into a single value through the usual normalization handshake:
 * getValueForNormalization reports the squared boost, and normalize stores the resulting queryNorm
 * and the product. explain reports that value for every accepted document.
 */
package com.bradato.lucene.search.query;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.Bits;

/**
 * Weight whose value is the boost multiplied by the query norm, the same for every matching document.
 */
public abstract class ConstantWeight extends BradatoWeight
{
    private float boost;
    private float value;
    private float queryNorm = 1.0f;


    public ConstantWeight(final Query query, final float boost)
    {
        super(query);
        this.boost = boost;
        // Until normalize runs, the value equals the raw boost and queryNorm stays at 1.
        this.value = boost;
    }


    protected float getValue()
    {
        return value;
    }


    @Override
    public final float getValueForNormalization() throws IOException
    {
        return boost * boost;
    }


    @Override
    public final void normalize(float norm, float topLevelBoost)
    {
        queryNorm = norm * topLevelBoost;
        // Example: boost 2, norm 0.5 and topLevelBoost 1 give a queryNorm of 0.5 and a value of 1.
        value = boost * queryNorm;
    }


    @Override
    public Explanation explain(LeafReaderContext context, Bits acceptDocs, int doc) throws IOException
    {
        // Only acceptDocs is checked here; no scorer is consulted, so any accepted document is
        // explained as a match.
        if (acceptDocs != null && !acceptDocs.get(doc))
        {
            return explainNoMatch(doc);
        }

        return Explanation.match(
                value,
                getDescription(doc) + ", product of:",
                Explanation.match(queryNorm, "queryNorm"),
                Explanation.match(boost, "boost")
                );
    }
}
