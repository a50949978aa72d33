/*
 * Matches documents whose ".fields" field holds a term equal to the lowercased field name, giving
 * each one the boost times the query norm. The weight seeks that term in each segment and wraps
 * its postings in a constant-score scorer; explainDoc rebuilds the scorer to test one document.
 * Equality uses the field bytes together with the base Query equality.
 */
package com.bradato.lucene.search.query;

import com.bradato.lucene.NumberUtils;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.ToStringUtils;

public class FieldNamesQuery extends FieldQuery
{
    private final BytesRef field;
    
    
    public FieldNamesQuery(String field)
    {
        // The name is lowercased before storage, so the postings term must be lowercase too.
        this.field = new BytesRef(field.toLowerCase());
    }
    
    
    public FieldNamesQuery(String field, float boost)
    {
        this.field = new BytesRef(field.toLowerCase());
        setBoost(boost);
    }
    
    
    @Override
    public String getField()
    {
        return field.utf8ToString();
    }
    
    
    @Override
    public void extractTerms(ScoreTermCollector collector) throws IOException
    {
    }


    @Override
    public FieldWeight createWeight(IndexSearcher searcher, int flags)
    {
        return new FieldNamesWeight();
    }


    @Override
    public int hashCode()
    {
        return field.hashCode();
    }
    
    
    @Override
    public boolean equals(Object other)
    {
        // super.equals is checked as well, so two queries on one field must also agree at the base
        // Query level.
        if (other instanceof FieldNamesQuery && super.equals(other))
        {
            return field.equals(((FieldNamesQuery) other).field);
        }
        else
        {
            return false;
        }
    }
    

    @Override
    public String toString(String defaultField)
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(getField()).append(":*");
        // ToStringUtils adds a boost suffix only when the boost is not 1.
        buffer.append(ToStringUtils.boost(getBoost()));
        return buffer.toString();
    }



    private class FieldNamesWeight extends FieldWeight
    {
        /**
         * Stays 0 until normalize runs, so getValue is 0 before that.
         */
        private float queryNorm;
        
        
        public FieldNamesWeight()
        {
            super(FieldNamesQuery.this);
        }
        
        
        public float getValue()
        {
            // Example: boost 2, norm 0.25 and topLevelBoost 1 give a queryNorm of 0.25 and a score
            // of 0.5.
            return getBoost() * queryNorm;
        }


        @Override
        public float getValueForNormalization()
        {
            // The squared boost is what this weight adds to the normalization sum.
            return getBoost() * getBoost();
        }
        
        
        @Override
        public void normalize(float norm, float topLevelBoost)
        {
            this.queryNorm = norm * topLevelBoost;
        }


        @Override
        public Scorer scorer(LeafReaderContext segment, Bits acceptDocs) throws IOException
        {
            // A filter that matches nothing skips the term lookup entirely.
            if (acceptDocs instanceof Bits.MatchNoBits)
            {
                return null;
            }

            Terms terms = segment.reader().terms(".fields");

            if (terms != null)
            {
                TermsEnum iter = terms.iterator();

                // If the field name is not a term of ".fields" in this segment, the segment has no
                // match and null is returned.
                if (iter.seekExact(field))
                {
                    PostingsEnum docs = iter.postings(acceptDocs, null, PostingsEnum.NONE);

                    if (docs != null)
                    {
                        return new FieldNamesScorer(docs, getValue());
                    }
                }
            }

            return null;
        }


        @Override
        public Explanation explainDoc(LeafReaderContext segment, int doc) throws IOException
        {
            final String query = FieldNamesQuery.this.getField() + ":*";
            final float boost = FieldNamesQuery.this.getBoost();
            // Built with null acceptDocs because FieldWeight.explain has already rejected filtered
            // documents.
            final Scorer scorer = scorer(segment, null);

            // advance returns doc only when doc is in the postings; any larger value means no
            // match.
            if (scorer != null && scorer.advance(doc) == doc)
            {
                // A zero boost gets a bare 0 match, and a boost of one leaves the boost factor out
                // of the breakdown.
                if (NumberUtils.isZero(boost))
                {
                    return Explanation.match(0f, query);
                }
                else if (NumberUtils.isOne(boost))
                {
                    return Explanation.match(
                            getValue(),
                            query + ", product of:",
                            Explanation.match(queryNorm, "queryNorm")
                            );
                }
                else
                {
                    return Explanation.match(
                            getValue(),
                            query + ", product of:",
                            Explanation.match(FieldNamesQuery.this.getBoost(), "boost"),
                            Explanation.match(queryNorm, "queryNorm")
                            );
                }
            }
            else
            {
                return Explanation.noMatch(query + ", No Match");
            }
        }
    }
    
    
    
    /**
     * Adds a fixed score to the PostingsScorer base, which iterates the postings.
     */
    private static final class FieldNamesScorer extends PostingsScorer
    {
        private final float score;
        
        
        public FieldNamesScorer(PostingsEnum docs, float score) throws IOException
        {
            super(docs);
            this.score = score;
        }


        @Override
        public float score()
        {
            return score;
        }
    }
}
