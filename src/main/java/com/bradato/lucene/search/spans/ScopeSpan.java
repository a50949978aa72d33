package com.bradato.lucene.search.spans;

import com.bradato.lucene.LuceneConstants;
import com.bradato.lucene.search.relevancy.ScoreTable;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * A scope span is domain dependant way to match spans within a document.  For example
 * in Lucene a field is a scope -- the value a span of the searches field's value.  This
 * exists only to allow query string and xml parsers to define spans that do have a term
 * and slop but get no scoring benefit from being a span query.
 *
 */
public class ScopeSpan extends TermSpan {

    /**
     * Upper bound on how many adjacent scope occurrences may be joined; larger requests are
     * rejected at construction.
     */
    public final static int MAX_SPAN_LIMIT = 1024;

    public static String encodeTerm(final String scopeName) {
        // Scopes are indexed as ordinary terms carrying this prefix, so a scope query is a term
        // query on the prefixed name.
        return LuceneConstants.SCOPE_SPAN_TOKEN_PREFIX + scopeName;
    }

    /**
     * Construct a new span explicitly in the field 'scope' that has scope
     * matching every document.
     */
    public ScopeSpan() {
    }

    /**
     * Construct a new span explicitly in the field 'scope' that has scope
     * matching every document.
     * @param field
     * @param scope
     */
    public ScopeSpan(final String field, final String scope, final float boost) {
        super(field, encodeTerm(scope), boost);
        this.scope = scope;
        // A maxSpan of 1 means no adjacent joining is applied in spans.
        this.maxSpan = 1;
    }

    /**
     * Construct a new span explicitly in the field 'scope' that has scope
     * matching every document.
     * @param field
     * @param scope
     * @param maxSpan
     */
    public ScopeSpan(final String field, final String scope, final int maxSpan, final float boost)
        throws IOException {
        super(field, encodeTerm(scope), boost);
        this.scope = scope;
        this.maxSpan = maxSpan;
        // maxSpan is stored before this check, but the throw means no over-limit instance is
        // handed out.
        if (maxSpan > MAX_SPAN_LIMIT) {
            throw new BradatoIOException(SearchEngineError.QUERY_LIMIT_EXCEEDED,
                "Max Span of %d exceeds limit of %d", maxSpan, MAX_SPAN_LIMIT);
        }
    }

    public String getScope() {
        return scope;
    }

    @Override
    public SpanWeight weight(final SpanQuery query, final SimScorer sim, final IndexSearcher searcher)
        throws IOException {
        // The passed scorer is ignored; scope matches always score with a constant 1.0 so they add
        // no relevance.
        return super.weight(query, new ConstantScorer(query.getField(), 1.0f), searcher);
    }

    @Override
    protected SpanEnum spans(final LeafReaderContext reader, final Bits acceptDocs, final int flags, final TermContext state,
        final ScoreTable posTable, final float weight, final TermExplain explain)
        throws IOException {
        final SpanEnum spans = super.spans(reader, acceptDocs, flags, state, posTable, weight, explain);
        // Only wrap when joining more than one adjacent occurrence is requested.
        if ((spans != null) && (maxSpan > 1)) {
            return new AdjacentSpanEnum(spans, maxSpan);
        }
        return spans;
    }

    @Override
    protected SpanEnum spans(final BytesRef text, final PostingsEnum docs, final ScoreTable posTable, final float weight,
        final TermExplain explain) {
        // The "." scope stands for a field value and uses an enum that collects no offsets.
        if (scope.equals(".")) {
            return new FieldValueEnum(text, docs, posTable, weight, explain);
        }
        return super.spans(text, docs, posTable, weight, explain);
    }

    private static final class FieldValueEnum extends PositionEnum {
        public FieldValueEnum(final BytesRef text, final PostingsEnum term, final ScoreTable posTable, final float weight,
            final TermExplain explain) {
            super(text, term, posTable, weight, explain);
        }
        /**
         * Deliberately collects nothing so a field value scope contributes no highlight offsets.
         */
        @Override
        public void collect(final OffsetCollector collector) throws IOException {
            // no-op
        }
    }

    @Override
    public String toString() {
        return scope;
    }

    @Override
    public int hashCode() {
        return scope.hashCode();
    }

    @Override
    public boolean equals(final Object other) {
        if ((other instanceof ScopeSpan) && super.equals(other)) {
            final ScopeSpan o = (ScopeSpan) other;
            return (maxSpan == o.maxSpan) && scope.equals(o.scope);
        }
        return false;
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Read order must mirror writeExternal: scope text, then maxSpan.
        scope = in.readUTF();
        maxSpan = in.readInt();
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeUTF(scope);
        out.writeInt(maxSpan);
    }

    private String scope;

    private int maxSpan = 1;

}
