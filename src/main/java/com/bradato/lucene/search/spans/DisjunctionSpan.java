/*
 * Matches wherever any one of its child spans matches, forming an OR over span queries. Most
 * operations fan out to the children. Rewriting, weighting and enumeration call each child, drop
 * children that yield null, and merge what remains. A weight is null only when no child yields
 * one. The boost is folded in at weight normalization and in the in-memory enumeration path.
 * Serialization writes the inherited state first, then the child count and each child, and reading
 * mirrors that order.
 */
package com.bradato.lucene.search.spans;

import com.bradato.lucene.document.highlight.vector.SpanHighlighter;
import com.bradato.lucene.index.memory.DocumentIndexReader;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.trigger.DisjunctionTrigger;
import com.bradato.lucene.search.trigger.QueryTrigger;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.Bits;

public class DisjunctionSpan extends Span {
    /**
     * Child spans in the order given. The no-argument constructor leaves the shared empty array in
     * place until readExternal replaces it.
     */
    protected Span[] spans = EMPTY_ARRAY;

    public DisjunctionSpan() {
    }

    /**
     * The array is kept as passed, not copied, so later changes by the caller show through.
     */
    public DisjunctionSpan(Span[] spans, float boost) {
        super(boost);
        this.spans = spans;
    }

    public DisjunctionSpan(Span... spans) {
        this(spans, 1.0f);
    }

    @Override
    public void extractTerms(BradatoQuery.ScoreTermCollector collector) throws IOException {
        for (Span span : spans) {
            span.extractTerms(collector);
        }
    }

    public Span[] getSpans() {
        return this.spans;
    }

    @Override
    public int size() {
        return size(this.spans);
    }

    @Override
    public int maxSlop() {
        return maxSlop(this.spans);
    }

    @Override
    public void extractTerms(SpanHighlighter highlighter) {
        highlighter.extractTerms(this.spans);
    }

    @Override
    public Span rewrite(IndexReader reader) throws IOException {
        // The helper's result is compared by identity. A new DisjunctionSpan carrying the same
        // boost is built only when a different array comes back; otherwise this instance is
        // returned unchanged.
        Span[] rewrite = rewrite(reader, this.spans);
        return this.spans != rewrite ? new DisjunctionSpan(rewrite, this.boost) : this;
    }

    @Override
    public SpanWeight weight(SpanQuery query, SimScorer sim, IndexSearcher searcher) throws IOException {
        // Sized for every child but filled from the front. count tracks how many slots hold a
        // non-null weight, and children that return no weight are skipped.
        final SpanWeight[] weights = new SpanWeight[this.spans.length];
        int count = 0;
        for (Span span : this.spans) {
            SpanWeight w = span.weight(query, sim, searcher);
            if (w != null) {
                weights[count] = w;
                count++;
            }
        }
        // Returning null when no child produced a weight lets callers treat the whole disjunction
        // as matching nothing. It also guarantees that DisjunctionSpanWeight has a weight in slot
        // zero.
        return count != 0 ? new DisjunctionSpanWeight(weights, count) : null;
    }

    /**
     * Weight for the disjunction. Only the first length entries of weights are valid; the rest may
     * be null.
     */
    private final class DisjunctionSpanWeight extends SpanWeight {
        final SpanWeight[] weights;
        final int length;

        public DisjunctionSpanWeight(SpanWeight[] weights, int length) {
            this.weights = weights;
            this.length = length;
        }

        @Override
        public float getValueForNormalization() {
            // Takes the largest child value rather than a sum, then multiplies in the boost twice.
            // For example, children 0.5 and 2.0 with boost 3 give 2.0 * 3 * 3 = 18.
            float maxValue = this.weights[0].getValueForNormalization();
            for (int i = 1; i < this.length; i++) {
                maxValue = Math.max(maxValue, this.weights[i].getValueForNormalization());
            }
            return maxValue * boost * boost;
        }

        @Override
        public float getValueForSpanNormalization() {
            // Largest child value with no boost applied, unlike getValueForNormalization.
            float maxValue = this.weights[0].getValueForSpanNormalization();
            for (int i = 1; i < this.length; i++) {
                maxValue = Math.max(maxValue, this.weights[i].getValueForSpanNormalization());
            }
            return maxValue;
        }

        @Override
        public Explanation explainIDF(SimScorer sim) throws IOException {
            final Explanation[] details = new Explanation[this.weights.length];
            int count = 0;
            // A null explanation is overwritten by the next child because count only moves past
            // non-null results, so orIdf receives count packed entries.
            for (int i = 0; i < this.length; i++) {
                details[count] = this.weights[i].explainIDF(sim);
                if (details[count] != null) {
                    count++;
                }
            }
            return sim.orIdf(details, count);
        }

        @Override
        public void normalize(float spanNorm, float spanBoost, float queryNorm, float topLevelBoost) {
            for (int i = 0; i < this.length; i++) {
                // The boost multiplies both spanBoost and topLevelBoost before they reach each
                // child, so nested disjunctions compound their boosts.
                this.weights[i].normalize(spanNorm, spanBoost * boost, queryNorm, topLevelBoost * boost);
            }
        }

        @Override
        public SpanEnum spans(LeafReaderContext reader, Bits acceptDocs, int flags) throws IOException {
            final SpanEnum[] result = new SpanEnum[this.weights.length];
            int count = 0;
            for (int i = 0; i < this.length; i++) {
                SpanEnum s = this.weights[i].spans(reader, acceptDocs, flags);
                if (s != null) {
                    result[count] = s;
                    count++;
                }
            }
            // Children with no enum in this segment are dropped, and MultiSpanEnum receives only
            // the count filled entries.
            return MultiSpanEnum.valueOf(result, count);
        }
    }

    @Override
    public SpanEnum spans(DocumentIndexReader reader, float weight) throws IOException {
        SpanEnum[] result = new SpanEnum[this.spans.length];
        int count = 0;
        for (Span span : this.spans) {
            // The caller's weight is scaled by this boost before being passed on, mirroring how
            // normalize folds the boost in on the index path.
            SpanEnum s = span.spans(reader, weight * this.boost);
            if (s != null) {
                result[count] = s;
                count++;
            }
        }
        return MultiSpanEnum.valueOf(result, count);
    }

    @Override
    public QueryTrigger toQueryTrigger(String fieldName) {
        // One trigger per child, in child order, combined into a DisjunctionTrigger.
        QueryTrigger[] triggers = new QueryTrigger[this.spans.length];
        for (int i = 0; i < spans.length; i++) {
            triggers[i] = this.spans[i].toQueryTrigger(fieldName);
        }

        return new DisjunctionTrigger(triggers);
    }

    @Override
    public String toString() {
        // A single-child disjunction prints as the child alone, so or(x) never appears for one
        // child.
        if (this.spans.length == 1) {
            return this.spans[0].toString();
        }
        StringBuilder buffer = new StringBuilder();
        buffer.append("or(");
        toString(buffer, this.spans);
        buffer.append(')');
        return buffer.toString();
    }

    @Override
    public int hashCode() {
        // The hash covers only the children, while equals also checks inherited state, so equal
        // objects still hash alike.
        return Arrays.hashCode(this.spans);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof DisjunctionSpan && super.equals(other)) {
            return Arrays.equals(this.spans, ((DisjunctionSpan) other).spans);
        }
        return false;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // The count written by writeExternal sizes the array, then each child is read back in
        // order.
        this.spans = new Span[in.readInt()];
        for (int i = 0; i < this.spans.length; i++) {
            this.spans[i] = (Span) in.readObject();
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(this.spans.length);
        for (int i = 0; i < this.spans.length; i++) {
            out.writeObject(this.spans[i]);
        }
    }

}
