/*
 * Scores every match with one fixed weight scaled by query norm and boost, ignoring term
 * statistics, frequencies and document length. Index statistics report zero, norms are never
 * loaded, norm() is 1, and score() returns the precomputed weight unchanged. The scorer factory
 * always builds a plain SpanScorer with null norms.
 */
package com.bradato.lucene.search.spans;

import java.io.IOException;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.Explanation;

/**
 * Scorer that treats everything as having equal weight, namely the weight passed
 * into the constructor.
 */
public class ConstantScorer extends SimScorer {
    private final float weight;

    /**
     * Constructs a ConstantScorer with the given weight.
     */
    public ConstantScorer(String field, float weight) {
        super(field);
        this.weight = weight;
    }


    @Override
    public long maxDoc() {
        // No collection statistics are needed, so this and docFreq report zero.
        return 0;
    }

    @Override
    public long docFreq(TermSpan term, TermContext context) throws IOException {
        return 0;
    }

    @Override
    public int postingsFlags() {
        return 0;
    }

    /**
     * No idf exists, so weight-related callers receive null for it.
     */
    @Override
    public Explanation idf(TermSpan term, TermContext context) {
        return null;
    }

    @Override
    public float getValueForNormalization(SpanWeight weight, Explanation idf, float boost) {
        // With no idf, only the squared boost enters normalization.
        return boost * boost;
    }

    @Override
    public NumericDocValues getNormValues(LeafReader reader) throws IOException {
        return null;
    }

    @Override
    public SpanScorer scorer(NumericDocValues norms, SpanEnum spans, float boost) throws IOException {
        return new SpanScorer(spans, null, this, boost);
    }

    @Override
    public float getWeight(Explanation idf, float queryNorm, float queryBoost) {
        // The whole score is set here. For example, weight 2, query norm 0.5 and boost 3 give 3
        // for every match.
        return weight * queryNorm * queryBoost;
    }

    @Override
    public float norm(NumericDocValues norms, int doc) {
        return 1.0f;
    }

    @Override
    public float score(float weight, float norm, float freq) {
        // freq and norm are ignored, so repeated matches do not raise the score.
        return weight;
    }

    @Override
    public Explanation explain(NumericDocValues norms, int doc) {
        return null;
    }

    @Override
    public Explanation explain(Span span, Explanation fieldNorm, Explanation idf, Explanation freq, Explanation pos, Explanation queryNorm, Explanation  queryBoost) {
        String description = String.format("weight(%s:%s)", field, span.toString());

        // Without a boost the explanation reports only the query norm. A zero boost yields 0.
        // Otherwise the explanation is the product of boost and query norm.
        if(queryBoost == null) {
            return Explanation.match(queryNorm.getValue(), description, queryNorm);
        } else if(queryBoost.getValue() == 0f) {
            return Explanation.match(0f, description, queryBoost);
        }

        return TermUtils.productOf(description, queryBoost, queryNorm);
    }
}
