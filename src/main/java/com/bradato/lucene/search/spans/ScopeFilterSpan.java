/*
 * Filters the matches of one child span by the matches of a second, scope child, with a
 * ScopeFilterOp deciding how the two relate. Both children go through term extraction, rewrite,
 * weight creation and enumeration side by side, and the two enums plus the op are handed to
 * ScopeFilterEnum. The index path runs through weight() and the inner weight's spans(); the
 * in-memory path runs through spans(DocumentIndexReader, float). Scoring values (IDF,
 * normalization) come only from the span child. Serialization writes boost, span, scope and the op
 * name, and readExternal reads them back in that same order.
 */
package com.bradato.lucene.search.spans;

import com.bradato.lucene.document.highlight.vector.SpanHighlighter;
import com.bradato.lucene.index.memory.DocumentIndexReader;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.relevancy.ScoreTable;
import com.bradato.lucene.search.relevancy.ScoringModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.Bits;

/**
 * Filters the spans from one {@link Span} based on the spans
 * of another.
 *
 */
public class ScopeFilterSpan extends Span {

    /**
     * CONTAINS accepts every pair and reports a distance of zero, so by default any span match is
     * kept.
     */
    public final static ScopeFilterOp DEFAULT_OP = ScopeFilterOp.CONTAINS;

    private Span span;
    private Span scope;
    /**
     * The no-argument constructor keeps this default only until readExternal replaces it.
     */
    private ScopeFilterOp op = DEFAULT_OP;

    /**
     * Create an empty span that is to be constructed via external serialization.
     */
    public ScopeFilterSpan() {
    }

    /**
     * Construct a new span filter.
     * @param span      The span to filter spans for.
     * @param scope     The spans to filter the span to.
     * @param boost     The boost value
     * @see Span#Span(float)
     */
    public ScopeFilterSpan(final Span span, final Span scope,
        final float boost) {
        this(DEFAULT_OP, span, scope, boost);
    }

    /**
     * Construct a new span filter.
     * @param op        How to apply the filter.
     * @param span      The span to filter spans for.
     * @param scope     The spans to filter the span to.
     * @param boost     The boost value
     * @see Span#Span(float)
     */
    public ScopeFilterSpan(final ScopeFilterOp op, final Span span, final Span scope,
        final float boost) {
        super(boost);
        this.op = op;
        this.span = span;
        this.scope = scope;
    }

    @Override
    public int size() {
        // Only the filtered child counts; the scope's terms do not add to the size.
        return span.size();
    }

    @Override
    public int maxSlop() {
        return span.maxSlop();
    }

    @Override
    public void extractTerms(final BradatoQuery.ScoreTermCollector collector) throws IOException {
        span.extractTerms(collector);
        // Scope terms are collected too, so they take part in term scoring and highlighting
        // alongside the span's terms.
        scope.extractTerms(collector);
    }

    @Override
    public void extractTerms(final SpanHighlighter highlighter) {
        span.extractTerms(highlighter);
        scope.extractTerms(highlighter);
    }

    @Override
    public Span rewrite(final IndexReader reader) throws IOException {
        final Span spanRewrite = span.rewrite(reader);
        final Span scopeRewrite = scope.rewrite(reader);
        // Identity comparison: when neither child changed, this instance is returned; otherwise a
        // new filter keeps the same op and boost.
        if ((spanRewrite == span) && (scopeRewrite == scope)) {
            return this;
        }
        return new ScopeFilterSpan(op, spanRewrite, scopeRewrite, boost);
    }

    @SuppressWarnings("resource")
    @Override
    public SpanWeight weight(final SpanQuery query, final SimScorer sim, final IndexSearcher searcher)
        throws IOException {
        final SpanWeight w = span.weight(query, sim, searcher);
        final SpanWeight f = scope.weight(query, sim, searcher);
        // If either child has no weight, for example because its field is unknown to the reader,
        // the filter cannot match and returns null.
        if ((w == null) || (f == null)) {
            return null;
        }
        return new ScopeFilterSpanWeight(searcher, w, f);
    }

    private final class ScopeFilterSpanWeight extends SpanWeight {
        private final SpanWeight span;
        private final SpanWeight scope;
        private final ScoreTable posTable;

        public ScopeFilterSpanWeight(final IndexSearcher searcher, final SpanWeight span, final SpanWeight scope) {
            super();
            this.posTable = ScoringModel.getPositionTable(searcher.getSimilarity(true));
            this.span = span;
            this.scope = scope;
        }

        @Override
        public Explanation explainIDF(final SimScorer sim) throws IOException {
            return span.explainIDF(sim);
        }

        @Override
        public float getValueForNormalization() {
            // The span child's value is scaled by the square of this boost; a child value of 2
            // with boost 3 gives 18. The scope child contributes nothing.
            return span.getValueForNormalization() * ScopeFilterSpan.this.boost * ScopeFilterSpan.this.boost;
        }

        @Override
        public float getValueForSpanNormalization() {
            return span.getValueForSpanNormalization();
        }

        @Override
        public void normalize(final float spanNorm, final float spanBoost, final float queryNorm,
            final float topLevelBoost) {
            // This boost is folded into both the span boost and the top-level boost, and only the
            // span child is normalized.
            span.normalize(spanNorm, ScopeFilterSpan.this.boost * spanBoost, queryNorm,
                ScopeFilterSpan.this.boost * topLevelBoost);
        }

        @Override
        public SpanEnum spans(final LeafReaderContext reader, final Bits acceptDocs, final int flags)
            throws IOException {
            final SpanEnum s = span.spans(reader, acceptDocs, flags);
            if (s != null) {
                // The scope enum is built only once the span enum exists, so a missing span skips
                // the scope's work.
                final SpanEnum f = scope.spans(reader, acceptDocs, flags);
                if (f != null) {
                    return new ScopeFilterEnum(op, s, f, posTable);
                }
            }
            return null;
        }
    }

    @SuppressWarnings("resource")
    @Override
    public SpanEnum spans(final DocumentIndexReader reader, final float weight) throws IOException {
        // Both children receive the same boosted weight, e.g. weight 0.5 with boost 2 gives 1.0
        // each.
        final SpanEnum s = span.spans(reader, weight * boost);
        if (s != null) {
            final SpanEnum f = scope.spans(reader, weight * boost);
            if (f != null) {
                // No searcher is available on this path, so the position table is requested with
                // null.
                return new ScopeFilterEnum(op, s, f, ScoringModel.getPositionTable(null));
            }
        }
        return null;
    }

    @Override
    public String toString() {
        if (op == ScopeFilterOp.CONTAINS) {
            return scope.toString() + ":" + span.toString();
        }
        // For example, scope "title", op STARTSWITH and span "foo" give "title:startswith(foo)",
        // while CONTAINS gives "title:foo".
        return scope.toString() + ":" + op.toString().toLowerCase() + "(" + span.toString() + ")";
    }

    @Override
    public int hashCode() {
        // Equal filters have equal span children, so hashing on the span alone stays consistent
        // with equals.
        return span.hashCode();
    }

    @Override
    public boolean equals(final Object other) {
        // The superclass check compares the boost values.
        if ((other instanceof ScopeFilterSpan) && super.equals(other)) {
            final ScopeFilterSpan o = (ScopeFilterSpan) other;
            return (op == o.op) && span.equals(o.span) && scope.equals(o.scope);
        }
        return false;
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        span = (Span) in.readObject();
        scope = (Span) in.readObject();
        // The op is stored by constant name; a name matching no constant makes Enum.valueOf throw
        // IllegalArgumentException.
        op = ScopeFilterOp.valueOf(in.readUTF());
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(span);
        out.writeObject(scope);
        out.writeUTF(op.name());
    }
}
