/*
 * Highlights plain query terms. Callers add terms with boosts, and a term added more than once has
 * its boosts summed. score looks each term up in the document's term vector and turns every
 * occurrence into a Match weighted by the reader's idf, the query boost and the frequency. collect
 * records only the positions. The terms are sorted once, on the first score or collect, and that
 * array is then reused, so every add call must come before that first use.
 */
package com.bradato.lucene.document.highlight.vector;

import com.bradato.lucene.analysis.PayloadReader;
import com.bradato.lucene.document.highlight.Match;
import com.bradato.lucene.document.highlight.PositionSet;
import com.bradato.lucene.search.spans.TermSpan;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;

public class TermHighlighter extends VectorScorer {

    private final Map<BytesRef, Float> queryTerms = new HashMap<BytesRef, Float>();
    private BytesRef[] sortedTerms = null;

    public float idf(int docFreq, int numDocs) {
        // Same formula as IdfBoost. For example, docFreq 0 and numDocs 1 give ln(1)+1 = 1.
        return (float) (Math.log(numDocs / (double) (1 + docFreq)) + 1.0);
    }


    public void add(Set<Term> terms, float boost) {
        for (Term t: terms) {
            add(t.bytes(), boost);
        }
    }

    public void add(String term, float boost) {
        add(new BytesRef(term), boost);
    }

    public void add(TermSpan span, float boost) {
        // The span's own boost multiplies the boost passed in.
        add(span.text(), span.boost() * boost);
    }

    public void add(Term term, float boost) {
        add(term.bytes(), boost);
    }

    public void add(BytesRef term, float boost) {
        // Adding the same bytes again accumulates: adding "a" with 1 and then with 0.5 stores 1.5.
        Float previous = queryTerms.get(term);
        if (previous != null) {
            queryTerms.put(term, boost + previous);
        } else {
            queryTerms.put(term, boost);
        }
    }

    public @Override boolean accept(BytesRef text) {
        return queryTerms.containsKey(text);
    }

    public float getBoost(BytesRef term) {
        Float value = queryTerms.get(term);
        return value != null ? value : 0.0f;
    }

    private void sortTerms(TermsEnum terms) {
        if (sortedTerms == null) {
            sortedTerms = queryTerms.keySet().toArray(new BytesRef[queryTerms.size()]);
            // Sorting in BytesRef order means seekExact visits the vector's terms in ascending
            // order.
            Arrays.sort(sortedTerms);
        }
    }

    public @Override void score(VectorReader reader, Collection<Match> matches) throws IOException {
        TermsEnum terms = reader.termsEnum();
        if (terms != null) {
            PayloadReader payload = new PayloadReader();
            sortTerms(terms);
            for (BytesRef term: sortedTerms) {
                // Terms that are absent from this document's vector are skipped.
                if (terms.seekExact(term)) {
                    PostingsEnum docs = reader.postings(terms);
                    if (docs != null) {
                        int freq = docs.freq();
                        float idf = reader.idf(term);
                        // Dividing by freq spreads the term's weight over its occurrences. With
                        // idf 2, boost 1.5 and freq 3, each Match gets 1.0, so the term
                        // contributes 3.0 in total.
                        float boost = idf * getBoost(term) / freq;
                        for (int i = 0; i < freq; i++) {
                            int pos = docs.nextPosition();
                            int startOffset = docs.startOffset();
                            int endOffset = docs.endOffset();
                            if (startOffset < endOffset) { // skip tokens with an empty offset range
                                BytesRef p = docs.getPayload();
                                if (p != null) {
                                    // The span value read from the payload sets how many positions
                                    // the token covers. Without a payload, the token covers
                                    // exactly one position.
                                    int span = payload.load(p.bytes, p.offset, p.length).span();
                                    matches.add(new Match(term, pos, pos + span, startOffset, endOffset, boost));
                                } else {
                                    matches.add(new Match(term, pos, pos + 1, startOffset, endOffset, boost));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors score but records only positions, without weights. It also includes tokens with an
     * empty offset range, which score skips.
     */
    public @Override void collect(VectorReader reader, PositionSet positions) throws IOException {
        TermsEnum terms = reader.termsEnum();
        if (terms != null) {
            sortTerms(terms);
            for (BytesRef term: sortedTerms) {
                if (terms.seekExact(term)) {
                    PostingsEnum docs = reader.postings(terms);
                    if (docs != null) {
                        int freq = docs.freq();
                        for (int i = 0; i < freq; i++) {
                            positions.add(docs.nextPosition());
                        }
                    }
                }
            }
        }
    }
}
