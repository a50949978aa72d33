/*
 * Matches the spans of one child that do not contain a span of a second, excluded child. Scoring,
 * size and slop come from the included child alone, while highlighting also collects the excluded
 * terms. Weights and enumerations combine the two only when both exist: without an exclusion the
 * included result is used as is, and without an included match nothing is produced. Serialization
 * writes inherited state, then the included child, then the excluded one.
 */
package com.bradato.lucene.search.spans;

import com.bradato.lucene.document.highlight.vector.SpanHighlighter;
import com.bradato.lucene.index.memory.DocumentIndexReader;
import com.bradato.lucene.search.query.BradatoQuery;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.Bits;

public class ExcludeSpan extends Span {
    protected Span span = null;
    private Span exclude = null;

    public ExcludeSpan() {
    }

    public ExcludeSpan(Span span, Span exclude, float boost) {
        super(boost);
        this.span = span;
        this.exclude = exclude;
    }

    @Override
    public void extractTerms(BradatoQuery.ScoreTermCollector collector) throws IOException {
        // Excluded terms are not collected for scoring.
        this.span.extractTerms(collector);
    }

    @Override
    public void extractTerms(SpanHighlighter highlighter) {
        this.span.extractTerms(highlighter);
        this.exclude.extractTerms(highlighter);
    }

    @Override
    public int size() {
        return this.span.size();
    }

    @Override
    public int maxSlop() {
        return this.span.maxSlop();
    }

    @Override
    public Span rewrite(IndexReader reader) throws IOException {
        Span spanRewrite = this.span.rewrite(reader);
        Span excludeRewrite = this.exclude.rewrite(reader);
        // Reuses this instance when neither child changed identity under rewrite, and keeps the
        // boost on any rebuilt copy.
        return spanRewrite == this.span && excludeRewrite == this.exclude ? this : new ExcludeSpan(spanRewrite, excludeRewrite, this.boost);
    }

    @Override
    public SpanWeight weight(SpanQuery query, SimScorer sim, IndexSearcher searcher) throws IOException {
        SpanWeight sw = this.span.weight(query, sim, searcher);
        SpanWeight ew = this.exclude.weight(query, sim, searcher);
        // With no weight for the exclusion, the included weight is returned directly. A null
        // included weight gives a null result.
        if (ew == null) {
            return sw;
        } else if (sw == null) {
            return null;
        }
        return new ExcludeSpanWeight(sw, ew);
    }

    /**
     * Delegates all scoring to the included weight. The excluded weight is used only to build the
     * filter enumeration.
     */
    private final class ExcludeSpanWeight extends SpanWeight {
        private final SpanWeight span;
        private final SpanWeight exclude;

        public ExcludeSpanWeight(SpanWeight span, SpanWeight exclude) {
            this.span = span;
            this.exclude = exclude;
        }

        @Override
        public Explanation explainIDF(SimScorer sim) throws IOException {
            return this.span.explainIDF(sim);
        }

        @Override
        public float getValueForNormalization() {
            // The boost is multiplied in twice here, while normalize below applies it once to each
            // boost argument.
            return this.span.getValueForNormalization() * boost * boost;
        }

        @Override
        public float getValueForSpanNormalization() {
            return this.span.getValueForSpanNormalization();
        }

        @Override
        public void normalize(float spanNorm, float spanBoost, float queryNorm, float topLevelBoost) {
            this.span.normalize(spanNorm, boost * spanBoost, queryNorm, boost * topLevelBoost);
        }

        @Override
        public SpanEnum spans(LeafReaderContext reader, Bits acceptDocs, int flags) throws IOException {
            SpanEnum s = this.span.spans(reader, acceptDocs, flags);
            if (s != null) {
                // The exclusion is looked up only once the included side has an enumeration for
                // this segment.
                SpanEnum f = this.exclude.spans(reader, acceptDocs, flags);
                return f != null ? new ExcludeEnum(s, f) : s;
            }
            return null;
        }

    }

    @Override
    public SpanEnum spans(DocumentIndexReader reader, float weight) throws IOException {
        SpanEnum s = this.span.spans(reader, weight * boost);
        if (s != null) {
            // Both sides receive the same boosted weight.
            SpanEnum f = this.exclude.spans(reader, weight * boost);
            return f != null ? new ExcludeEnum(s, f) : s;
        }
        return null;
    }

    @Override
    public String toString() {
        return this.span.toString() + ":not(" + this.exclude.toString() + ")";
    }

    @Override
    public int hashCode() {
        // The hash ignores inherited state while equals checks it. Equal objects still hash alike
        // because their children are equal.
        return this.span.hashCode() ^ this.exclude.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ExcludeSpan && super.equals(other)) {
            ExcludeSpan o = (ExcludeSpan) other;
            return this.span.equals(o.span) && this.exclude.equals(o.exclude);
        }
        return false;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        this.span = (Span) in.readObject();
        this.exclude = (Span) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(this.span);
        out.writeObject(this.exclude);
    }
}
