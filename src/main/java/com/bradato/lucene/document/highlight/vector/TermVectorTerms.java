/*
 * Presents a document's term vector as a Terms whose enumeration walks the vector's terms but
 * takes statistics and postings from a second Terms. Each enumerator pairs a vector cursor tv with
 * a postings cursor tp. tp is positioned lazily through sync, only when docFreq, totalTermFreq or
 * postings is called, and flags record whether that lookup is still pending and whether it found
 * the term. size comes from the vector, the capability flags come from the second Terms, and the
 * collection-wide sums are reported as -1.
 */
package com.bradato.lucene.document.highlight.vector;

import java.io.IOException;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.automaton.CompiledAutomaton;

public class TermVectorTerms extends Terms {
    private final Terms vector;
    private final Terms terms;

    public TermVectorTerms(Terms vector, Terms terms) {
        this.vector = vector;
        this.terms = terms;
    }

    /**
     * Counts the vector's terms only.
     */
    public @Override long size() throws IOException {
        return vector.size();
    }

    public @Override int getDocCount() {
        return -1;
    }

    public @Override long getSumDocFreq() {
        return -1;
    }

    public @Override long getSumTotalTermFreq() {
        return -1;
    }

    public @Override boolean hasFreqs() {
        return terms.hasFreqs();
    }

    public @Override boolean hasOffsets() {
        return terms.hasOffsets();
    }

    public @Override boolean hasPayloads() {
        return terms.hasPayloads();
    }

    public @Override boolean hasPositions() {
        return terms.hasPositions();
    }

    public @Override TermsEnum intersect(CompiledAutomaton compiled, BytesRef startTerm) throws IOException {
        TermVectorTermsEnum te = new TermVectorTermsEnum();
        te.tv = vector.intersect(compiled, startTerm);
        // Only the vector side is restricted by the automaton. tp is used only for exact lookups
        // of whatever term tv lands on.
        te.tp = terms.iterator();
        return te;
    }

    public @Override TermsEnum iterator() throws IOException {
        TermVectorTermsEnum te = new TermVectorTermsEnum();
        te.tv = vector.iterator();
        te.tp = terms.iterator();
        return te;
    }

    private static class TermVectorTermsEnum extends TermsEnum {
        private TermsEnum tv = null;
        private TermsEnum tp = null;
        /**
         * Set after a successful seekExact, which moves only tp, so the next call to next must
         * first bring tv to tp's term.
         */
        private boolean seekVector = false;
        /**
         * True while tp has not yet been looked up for tv's current term.
         */
        private boolean seekPositions = true;
        /**
         * Whether tp sits on the current term, so that its statistics and postings can be served.
         */
        private boolean posValid = false;

        public @Override long ord() throws IOException {
            throw new UnsupportedOperationException();
        }


        /**
         * Looks up tv's term in tp at most once per position; later calls reuse the cached result.
         */
        private boolean sync() throws IOException {
            if (seekPositions) {
                seekPositions = false;
                posValid = tp.seekExact(tv.term());
            }
            return posValid;
        }

        public @Override BytesRef term() throws IOException {
            // After a successful exact seek, tv has not moved, so the term must come from tp.
            return posValid ? tp.term() : tv.term();
        }

        public @Override int docFreq() throws IOException {
            // A term that is in the vector but missing from the postings source reports zero
            // counts and empty postings.
            return sync() ? tp.docFreq() : 0;
        }

        public @Override long totalTermFreq() throws IOException {
            return sync() ? tp.totalTermFreq() : 0;
        }

        public @Override PostingsEnum postings(Bits liveDocs, PostingsEnum reuse, int flags) throws IOException {
            return sync() ? tp.postings(liveDocs, reuse, flags) : NULL_DOCS;
        }

        public @Override BytesRef next() throws IOException {
            seekPositions = true;
            posValid = false;
            if (seekVector) {
                seekVector = false;
                // Example: after seekExact("cat") succeeds, tv is brought to "cat". FOUND means tv
                // sits on "cat", so tv.next gives the term after it. NOT_FOUND means tv already
                // landed on the first larger term, which is the next one. Any other status returns
                // null.
                SeekStatus status = tv.seekCeil(tp.term());
                if (status == SeekStatus.FOUND) {
                    return tv.next();
                }
                if (status == SeekStatus.NOT_FOUND) {
                    return tv.term();
                }
                return null;
            }
            return tv.next();
        }

        public @Override SeekStatus seekCeil(BytesRef text) throws IOException {
            SeekStatus status = tv.seekCeil(text);
            // Moving tv cancels any pending catch-up and any earlier tp lookup.
            seekVector = false;
            seekPositions = true;
            posValid = false;
            return status;
        }

        public @Override boolean seekExact(BytesRef text) throws IOException {
            // Only tp moves here, and tv catches up lazily in next. A failed seek leaves
            // seekVector false, so next continues from tv's old position.
            posValid = tp.seekExact(text);
            seekVector = posValid;
            seekPositions = false;
            return posValid;
        }

        public @Override void seekExact(long ord) throws IOException {
            throw new UnsupportedOperationException();
        }
    }

    private static final NullDocsEnum NULL_DOCS = new NullDocsEnum();

    /**
     * Postings enumeration with no documents. It is returned when the current term is missing from
     * the postings source.
     */
    private static final class NullDocsEnum extends PostingsEnum {

        public @Override int docID() {
            return -1;
        }

        public @Override int nextDoc() {
            return NO_MORE_DOCS;
        }

        public @Override int advance(int target) {
            return NO_MORE_DOCS;
        }

        public @Override long cost() {
            return 0;
        }

        public @Override int endOffset() {
            return -1;
        }

        public @Override BytesRef getPayload() {
            return null;
        }

        public @Override int freq() {
            return 0;
        }

        public @Override int nextPosition() {
            return -1;
        }

        public @Override int startOffset() {
            return -1;
        }

    }

}
