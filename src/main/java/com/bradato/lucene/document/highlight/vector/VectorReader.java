/*
 * Presents one document's term vector as a single-field index reader. fields exposes the given
 * Terms under FIELD_NAME, idf delegates to the TermBoost, and spans and postings return an
 * enumeration only when it can be advanced to the configured document. postings keeps its last
 * PostingsEnum in a field and passes it back for reuse on the next call.
 */
package com.bradato.lucene.document.highlight.vector;

import com.bradato.lucene.index.memory.DocumentIndexReader;
import com.bradato.lucene.search.spans.Span;
import com.bradato.lucene.search.spans.SpanEnum;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.lucene.index.Fields;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;

public final class VectorReader extends DocumentIndexReader {

    public static final String FIELD_NAME = "f";

    private final VectorFields fields;
    private final Terms terms;
    private final int doc;
    private final TermBoost boost;
    private TermsEnum termsEnum = null;
    private PostingsEnum docsEnum = null;

    public VectorReader(TermBoost boost, Terms terms) {
        this(boost, terms, 0);
    }

    public VectorReader(TermBoost boost, Terms terms, int doc) {
        this.boost = boost;
        this.fields = new VectorFields();
        this.terms = terms;
        this.doc = doc;
    }

    public @Override int doc() {
        return doc;
    }

    /**
     * Returns whatever the TermBoost gives: 1 for the default instance, or the cached log weight
     * for IdfBoost.
     */
    public @Override float idf(BytesRef term) throws IOException {
        return boost.getBoost(term);
    }

    public @Override VectorFields fields() {
        return fields;
    }

    public TermsEnum termsEnum() throws IOException {
        // Each call starts a fresh enumerator over the terms.
        termsEnum = terms.iterator();
        return termsEnum;
    }

    public Terms terms() {
        return terms;
    }

    public SpanEnum spans(Span span, float boost) throws IOException {
        if (span != null) {
            SpanEnum s = span.spans(this, boost);
            // A returned enumeration is already on doc, so callers read the first hit before
            // calling next. Returns null if the span yields nothing or reaches a different
            // document first.
            if (s != null && s.advance(doc) == doc) {
                return s;
            }
        }
        return null;
    }

    public PostingsEnum postings(TermsEnum terms) throws IOException {
        // Passing the previous docsEnum lets the TermsEnum reuse it. A returned enumeration should
        // therefore be consumed before the next postings call.
        docsEnum = terms.postings(null, docsEnum, PostingsEnum.FREQS | PostingsEnum.POSITIONS | PostingsEnum.PAYLOADS | PostingsEnum.OFFSETS);
        if (docsEnum != null && docsEnum.advance(doc) == doc) {
            return docsEnum;
        }
        return null;
    }

    private final class VectorFields extends Fields {

        public @Override int size() {
            return 1;
        }

        public @Override Iterator<String> iterator() {
            return Arrays.asList(FIELD_NAME).iterator();
        }

        /**
         * The field name is ignored, and every name resolves to the same terms.
         */
        public @Override Terms terms(String field) {
            return terms;
        }

    }

}
