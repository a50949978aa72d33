package com.bradato.lucene.search.spans;

import java.io.IOException;

import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.search.Explanation;

/**
 * This class computes frequency as the count of number of matches.  Not the
 * number of term scans as the {@link TermSpanScorer} class does.  This model
 * is generally used with positions the underlying phrase query is structurally
 * equivalent to a disjunction of conjunctions.
 *
 */
public final class SpanFrequencyScorer extends SpanScorer {

    private int lastDoc = -1;
    private float lastDocScore = 0;

    public SpanFrequencyScorer(final SpanEnum spans, final NumericDocValues norms, final SimScorer weight, final float queryWeight)
        throws IOException {
        super(spans, norms, weight, queryWeight);
    }

    @Override
    public float score() throws IOException {
        // Freq is collected once per document; repeated calls return the cached score because the
        // spans are exhausted by then.
        if (lastDoc != spans.doc) {
            // Each match counts as one, not the term scan count.
            spans.addFreq(1.0f, 1);
            while (spans.next()) {
                spans.addFreq(1.0f, 1);
            }
            lastDoc = spans.doc;
            lastDocScore = spans.score(weight.norm(norms, lastDoc));
        }
        return lastDocScore;
    }

    @Override
    public Explanation explain(final Span span, final Explanation idf, final Explanation queryNorm,
        final Explanation queryBoost) throws IOException {
        // This consumes the remaining spans, so it should not be combined with score on the same
        // document.
        spans.addFreq(1.0f, 1);
        while (spans.next()) {
            spans.addFreq(1.0f, 1);
        }
        return TermUtils.sumOf(String.format("weight(%s:%s)", this.weight.field, span.toString()),
            spans.explain(this.weight.explain(norms, spans.doc)));
    }

}
