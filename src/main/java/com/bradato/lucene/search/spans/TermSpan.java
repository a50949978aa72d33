/*
 * Matches every occurrence of one term in one field and turns its postings into position
 * enumerations. There are two ways in. A query search calls weight(), which builds a
 * TermSpanWeight from a per-segment TermContext; after normalize() that weight hands its score and
 * explain data to the per-segment spans(). The in-memory reader path calls
 * spans(DocumentIndexReader, float), which scores with the reader's own idf and seeks the term
 * directly. The transient context field caches term states across calls, and reset() clears it.
 */
package com.bradato.lucene.search.spans;

import com.bradato.lucene.document.highlight.vector.SpanHighlighter;
import com.bradato.lucene.index.memory.DocumentIndexReader;
import com.bradato.lucene.index.memory.MemoryIndexReader;
import com.bradato.lucene.index.memory.MemoryTerms;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.relevancy.ScoreTable;
import com.bradato.lucene.search.relevancy.ScoringModel;
import com.bradato.lucene.util.BytesRefUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexReaderContext;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.index.TermState;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * A Span implementation for a single-term.
 */
public class TermSpan extends Span {

    /**
     * field and text identify the term; context is transient, so after readExternal it is null and
     * getTermContext rebuilds states from the index.
     */
    protected String field;
    protected BytesRef text;
    protected transient TermContext context;

    /**
     * Do not call this.
     */
    public TermSpan() {
        /* required for externalizability */
    }

    /**
     * Construct a single-term span using a string term.
     * <p>
     * Note: This constructor should not be used unless there is no choice as it requires a somewhat
     * expensive UTF-16 to UTF-8 conversion.
     * 
     * @param f Field name
     * @param t Term text
     */
    public TermSpan(final String f, final String t, final float b) {
        // new BytesRef(t) encodes the string as UTF-8; the context starts as null, so the first
        // search looks the term up.
        this((TermContext) null, f, new BytesRef(t), b);
    }

    /**
     * Construct a single-term span using a UTF-8 encoded BytesRef.
     * 
     * @param f Field name
     * @param t Term text in UTF-8
     */
    public TermSpan(final String f, final BytesRef t, final float b) {
        this((TermContext) null, f, t, b);
    }

    /**
     * A context passed here is reused by getTermContext only while its topReaderContext is the
     * same object as the searcher's; otherwise it is ignored and rebuilt.
     */
    public TermSpan(final TermContext c, final String f, final BytesRef t, final float b) {
        super(b);
        this.field = f;
        this.text = t;
        this.context = c;
    }

    @Override
    public void extractTerms(final BradatoQuery.ScoreTermCollector collector) throws IOException {
        collector.collect(field, text);
    }

    /**
     * Reset the term text within the TermSpan. This is only a performance enhancement to avoid
     * re-creating objects.  This method assumes that the new text's field matches the
     * existing span's field.
     * @param t The new term text
     */
    public void reset(final BytesRef t) {
        // The context is dropped because its cached per-segment states belong to the old term.
        context = null;
        // The existing BytesRef is changed in place rather than replaced. hashCode and equals read
        // its bytes, so they change after a reset.
        text.length = t.length;
        text.offset = 0;
        // The array grows only when it is too small. For example, an 8-byte array holding a new
        // 5-byte term is reused with offset 0 and length 5, and the trailing bytes are ignored.
        if (text.bytes.length < text.length) {
            text.bytes = new byte[t.length];
        }
        System.arraycopy(t.bytes, t.offset, text.bytes, 0, text.length);
    }
    
    
    /**
     * A single term needs no expansion against the index, so the span rewrites to itself.
     */
    @Override
    public Span rewrite(final IndexReader reader) {
        return this;
    }

    /**
     * May be null: either it was never set, or it was cleared by reset or by deserialization.
     */
    public TermContext context() {
        return context;
    }

    public Term term() {
        return new Term(field, text);
    }

    public BytesRef text() {
        return text;
    }

    @Override
    public int size() {
        return 1;
    }

    public String getField() {
        return field;
    }

    @Override
    public void extractTerms(final SpanHighlighter highlighter) {
        highlighter.addTerm(text);
    }

    @Override
    public SpanWeight weight(final SpanQuery query, final SimScorer sim, final IndexSearcher s) throws IOException {
        // Term states are gathered once for every segment here, so each per-segment spans() call
        // can seek by TermState instead of a dictionary lookup.
        return new TermSpanWeight(sim, s, getTermContext(s));
    }

    @Override
    public final SpanEnum spans(final DocumentIndexReader reader, final float score) throws IOException {
        // The score combines the reader's idf, the caller's score and the boost. For example, idf
        // 2 × score 0.5 × boost 3 gives 3.
        final float s = reader.idf(text) * score * boost;
        // Passing a null TermContext sends the call down the direct-seek branch; with null
        // acceptDocs no documents are filtered, and there is no position table or explanation.
        return spans(reader.getContext(), null, PostingsEnum.ALL, null, null, s, null);
    }

    protected SpanEnum spans(final LeafReaderContext reader, final Bits acceptDocs, final int flags, final TermContext termContext,
        final ScoreTable posTable, final float score, final TermExplain explain)
            throws IOException {
        if (termContext != null) {
            // A null state means the term does not occur in this segment, so the method falls
            // through to return null without touching the terms dictionary.
            final TermState state = termContext.get(reader.ord);
            if (state != null) {
                final Terms terms = reader.reader().terms(field);
                if (terms != null) {
                    final TermsEnum iter = terms.iterator();
                    // seekExact with a saved TermState positions the enum without searching the
                    // dictionary again.
                    iter.seekExact(text, state);
                    final PostingsEnum docs = iter.postings(acceptDocs, null, flags);
                    if (docs != null) {
                        return spans(text, docs, posTable, score, explain);
                    }
                }
            }
        } else {
            final Terms terms = reader.reader().terms(field);
            if (terms != null) {
                final TermsEnum iter = terms.iterator();
                // With no cached states the term is looked up directly; if it is absent, null is
                // returned.
                if (iter.seekExact(text)) {
                    final PostingsEnum docs = iter.postings(acceptDocs, null, flags);
                    if (docs != null) {
                        return spans(text, docs, posTable, score, explain);
                    }
                }
            }
        }
        // Null signals no matches in this segment, and callers must treat it as an empty result.
        return null;
    }

    protected SpanEnum spans(final BytesRef text, final PostingsEnum postings, final ScoreTable posTable, final float score,
        final TermExplain explain) {
        // Subclasses may override this to wrap the postings differently; the default is a
        // PositionEnum over the term's positions.
        return new PositionEnum(text, postings, posTable, score, explain);
    }

    /**
     * Scoring details used to explain a single-term match.
     */
    public static class TermExplain {

        public final TermSpan span;
        public final SimScorer sim;
        public final Explanation idf;
        /**
         * These three values stay at 1 until TermSpanWeight.normalize overwrites them.
         */
        public float queryBoost = 1;
        public float queryNorm = 1;
        public float weight = 1;

        public TermExplain(final TermSpan span, final SimScorer sim, final Explanation idf) {
            this.span = span;
            this.sim = sim;
            this.idf = idf;
        }
    }
    /**
     * The weight field stays at 0 until normalize() runs, so spans() obtained before normalization
     * carry a score of 0.
     */
    private final class TermSpanWeight extends SpanWeight {

        private final TermContext termState;
        private final Explanation idf;
        private final ScoreTable posTable;
        private float weight;
        private final long docFreq;
        private final long maxDoc;

        private float queryBoost = 1;
        private float queryNorm = 1;
        private final TermExplain explain;

        public TermSpanWeight(final SimScorer sim, final IndexSearcher s, final TermContext termState) throws IOException {
            this.termState = termState;
            // The position table comes from the searcher's similarity and is handed to every
            // PositionEnum that this weight creates.
            this.posTable = ScoringModel.getPositionTable(s.getSimilarity(true));
            this.idf = sim.idf(TermSpan.this, termState);
            this.maxDoc = sim.maxDoc();
            this.docFreq = sim.docFreq(TermSpan.this, termState);

            explain = new TermExplain(TermSpan.this, sim, idf);
        }

        @Override
        public Explanation explainIDF(final SimScorer sim) throws IOException {
            return idf;
        }

        @Override
        public float getValueForNormalization() {
            // idf may be null
            if (idf != null) {
                // same as TermQuery.
                final float value = idf.getValue() * TermSpan.this.boost;
                // Squares idf times boost, in the manner of TermQuery. For example, idf 2 with
                // boost 1.5 gives 3, which squares to 9. Without an idf only the boost is squared.
                return value * value;
            }
            return TermSpan.this.boost * TermSpan.this.boost;
        }

        @Override
        public float getValueForSpanNormalization() {
            // Natural log of maxDoc/(docFreq+1), plus 1. For example, maxDoc 100 and docFreq 9
            // give ln(10)+1 ≈ 3.303. The +1 on docFreq keeps the divisor non-zero.
            if (idf != null) {
                // This uses DefaultSimilarity's idf calculation.
                return (float) (Math.log((double) maxDoc / (docFreq + 1L)) + 1);
            }
            return 1;
        }

        @Override
        public void normalize(final float spanNorm, final float spanBoost, final float queryNorm, final float topLevelBoost) {
            // This uses DefaultSimilarity's calculation since that is what is used in
            // getValueForSpanNormalization.
            this.weight = TermSpan.this.boost * spanNorm * spanBoost * getValueForSpanNormalization();
            // queryBoost must be set before the next two lines, because the sim weight call reads
            // explain.queryBoost.
            this.explain.queryBoost = topLevelBoost * TermSpan.this.boost;
            this.explain.queryNorm = queryNorm;
            this.explain.weight = explain.sim.getWeight(idf, queryNorm, explain.queryBoost);
        }

        @Override
        public SpanEnum spans(final LeafReaderContext reader, final Bits acceptDocs, final int flags) throws IOException {
            // Passing termState makes every segment take the cached-state branch of spans().
            return TermSpan.this.spans(reader, acceptDocs, flags, termState, posTable, weight, explain);
        }
    }

    @Override
    public boolean match(final MemoryIndexReader reader) throws IOException {
        final MemoryTerms terms = reader.getField(field);
        // A field missing from the memory reader counts as no match rather than an error.
        return terms != null && terms.contains(text);
    }

    @Override
    public void collect(final MemoryIndexReader reader, final OffsetCollector offsets) throws IOException {
        final Terms terms = reader.getField(field);
        // Offsets are gathered only when the field stored them; otherwise nothing is added to the
        // collector.
        if (terms != null && terms.hasOffsets()) {
            super.collect(reader, offsets);
        }
    }

    @Override
    public String toString() {
        // The ".id" field is rendered with idrepr; every other field uses repr.
        if (".id".equals(field)) {
            return BytesRefUtils.idrepr(text);
        }
        return BytesRefUtils.repr(text);
    }

    @Override
    public int hashCode() {
        // Combines the field and the term bytes with multiplier 7; the boost is left out, so spans
        // that differ only in boost share a hash.
        return field.hashCode() * 7 + text.hashCode();
    }

    @Override
    public boolean equals(final Object other) {
        if (other instanceof TermSpan && super.equals(other)) {
            final TermSpan o = (TermSpan) other;
            return (field.equals(o.field)) && (text.equals(o.text));
        }
        return false;
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        // readExternal and writeExternal must keep the same order: base state, then field, then
        // text.
        super.readExternal(in);
        field = in.readUTF();
        text = readBytesRef(in);
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeUTF(field);
        writeBytesRef(out, text);
    }

    /**
     * Build the term context for this span's term across all segments.
     * @param searcher Index searcher
     * @return the term context
     * @throws IOException On errors
     */
    @SuppressWarnings({ "resource", "null" })
    public TermContext getTermContext(final IndexSearcher searcher) throws IOException {
        final IndexReaderContext root = searcher.getTopReaderContext();
        // The cache is reused only for the identical top-level reader context; a different or
        // reopened searcher triggers a rebuild.
        if (context != null && context.topReaderContext == root) {
            return context;
        }
        // The new context is returned but not stored in the context field, so later calls with
        // this searcher build it again.
        final TermContext result = new TermContext(root);
        for (final LeafReaderContext segment : root.leaves()) {
            final Fields fields = segment.reader().fields();
            if (fields != null) {
                final Terms terms = fields.terms(field);
                if (terms != null) {
                    final TermsEnum termsEnum = terms.iterator();
                    // Segments with no fields, no terms for the field, or no such term are
                    // skipped, so their state remains unregistered and spans() returns null for
                    // them.
                    if (termsEnum.seekExact(text)) {
                        result.register(termsEnum.termState(), segment.ord, termsEnum.docFreq(), termsEnum.totalTermFreq());
                    }
                }
            }   
        }
        return result;
    }

}
