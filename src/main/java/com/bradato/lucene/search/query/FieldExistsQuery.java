/*
 * Matches every document that has at least one indexed term in a given field, with a score of 0.
 * For each segment the weight walks all terms of the field and ORs their postings into a
 * FixedBitSet of maxDoc bits, then wraps the set in a BitSetScorer. A segment without the field,
 * or where no accepted document has it, gets a null scorer.
 */
package com.bradato.lucene.search.query;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.FixedBitSet;

public final class FieldExistsQuery extends FieldQuery
{
    /**
     * The term's text is empty; only its field is read, and the term drives equality, hashing and
     * toString.
     */
    private final Term term;

    
    public FieldExistsQuery(String field)
    {
        term = new Term(field, "");
    }
    
    
    @Override
    public String getField()
    {
        return term.field();
    }
    
    
    @Override
    public void extractTerms(ScoreTermCollector collector) throws IOException
    {
    }


    @Override
    public BradatoWeight createWeight(IndexSearcher searcher, int flags) throws IOException
    {
        return new FieldExistsWeight();
    }
    

    @Override
    public int hashCode()
    {
        return term.hashCode();
    }
    

    @Override
    public boolean equals(Object other)
    {
        if (other instanceof FieldExistsQuery)
        {
            return term.equals(((FieldExistsQuery) other).term);
        }
        else
        {
            return false;
        }
    }
    

    @Override
    public String toString(String defaultField)
    {
        return term.field() + ":*";
    }
    
    

    private class FieldExistsWeight extends FieldWeight
    {
        public FieldExistsWeight()
        {
            super(FieldExistsQuery.this);
        }
        
        
        @Override
        public float getValueForNormalization() throws IOException
        {
            // Returning 0 and ignoring normalize keeps this weight out of the query norm, which
            // fits its zero score.
            return 0f;
        }


        @Override
        public void normalize(float norm, float topLevelBoost)
        {
            
        }


        @Override
        public Scorer scorer(LeafReaderContext segment, Bits acceptDocs) throws IOException
        {
            // A null Terms means the field is absent from this segment, so nothing can match.
            Terms terms = segment.reader().terms(term.field());

            if (terms != null)
            {
                // Collect every document that has any term in the field
                FixedBitSet bits = new FixedBitSet(segment.reader().maxDoc());                
                TermsEnum iter = terms.iterator();
                PostingsEnum docs = null;

                while (null != iter.next())
                {
                    // acceptDocs is applied while reading postings, and the previous enum is
                    // passed back in for reuse.
                    docs = iter.postings(acceptDocs, docs, PostingsEnum.NONE);
                    bits.or(docs);
                }

                // acceptDocs is passed as null because the postings were already filtered; valueOf
                // gives null if no bit was set.
                return BitSetScorer.valueOf(bits, null, 0f);
            }
            else
            {
                return null;
            }
        }


        @Override
        protected Explanation explainDoc(LeafReaderContext segment, int doc) throws IOException
        {
            // The document-level explanation reports no match regardless of the document.
            return Explanation.noMatch("No Match");
        }
    }
}
