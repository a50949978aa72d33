/*
 * Exposes the terms of one field of a single in-memory document as a Lucene Terms view backed by a
 * ByteTermHash. Terms are iterated in an order that the hash computes once and that is cached in
 * sort until a subclass clears it. The enum seeks by ordinal into that order and searches it for
 * seekCeil. The base class keeps no frequencies, positions or offsets, ignores add and
 * addFieldValue, and gives every term frequency 1; subclasses override these to hold postings.
 */
package com.bradato.lucene.index.memory;

import com.bradato.lucene.util.ByteBlockBuilder;
import com.bradato.lucene.util.ByteTermHash;
import com.bradato.sdk.ingest.IngestFieldValue;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

public class MemoryTerms extends Terms {

    /**
     * Shared zero-length array that subclass per-term arrays start from.
     */
    protected static final int[] DEFAULT_FREQ = new int[0];

    private final ByteTermHash.Hist hist;
    protected final String field;
    protected final ByteTermHash hash;
    protected final ByteBlockBuilder blocks;
    protected int nextPos = -1;
    /**
     * Cached sorted term ids; null means the next sort call rebuilds them.
     */
    protected int[] sort = null;

    /**
     * Creates a field with the given field name and a hash containing loaded terms.
     */
    protected MemoryTerms(String field, ByteTermHash hash, ByteTermHash.Hist hist) {
        this.blocks = hash.getBlocks();
        this.field = field;
        this.hash = hash;
        this.hist = hist;
    }

    /**
     * Returns true if this stores offsets.
     */
    @Override
    public boolean hasOffsets() {
        return false;
    }

    /**
     * Returns true if this stores payloads.
     */
    @Override
    public boolean hasPayloads() {
        return false;
    }

    /**
     * Returns true if this stores positions.
     */
    @Override
    public boolean hasPositions() {
        return false;
    }

    /**
     * Returns true if this stores frequencies.
     */
    @Override
    public boolean hasFreqs() {
        return false;
    }

    @Override
    public int getDocCount() {
        // Everything in this view belongs to exactly one document.
        return 1;
    }

    @Override
    public long getSumDocFreq() {
        // With a single document, each term adds one to the doc-frequency sum, so the sum equals
        // the term count.
        return hash.size();
    }

    @Override
    public long getSumTotalTermFreq() {
        // -1 reports the total term frequency as unavailable, following Lucene's convention.
        return -1;
    }

    @Override
    public long size() {
        return hash.size();
    }

    public final int[] sort() {
        if (sort == null) {
            // Built lazily and reused; a subclass sets sort back to null when it adds a new term,
            // which forces a rebuild here.
            sort = hash.sortExternal(hist);
        }
        return sort;
    }

    public int freq(int termId) {
        return 1;
    }

    public boolean contains(BytesRef term) {
        // A zero id from the hash is treated as an absent term.
        return hash.get(term) != 0;
    }

    @Override
    public TermsEnum iterator() {
        return new MemoryTermsEnum();
    }

    public int addFieldValue(IngestFieldValue value) {
        return 0;
    }

    public void add(int fieldId, int termId, int position, int span, int startOffset, int endOffset) {
    }

    protected PostingsEnum positions(int termId) {
        return null;
    }

    private final class MemoryTermsEnum extends TermsEnum {

        private final BytesRef bytes = new BytesRef();

        int[] termIds;
        /**
         * Starts before the first term so that the first next call moves to index 0.
         */
        long termIndex = -1L;
        int termId = -1;

        public MemoryTermsEnum() {

            // Captures the sorted order once, when the enum is created.
            this.termIds = sort();
        }

        @Override
        public int docFreq() {
            return 1;
        }

        @Override
        public long totalTermFreq() {
            return -1L;
        }

        @Override
        public long ord() {
            return termIndex;
        }

        @Override
        public BytesRef term() {
            return bytes;
        }

        @Override
        public void seekExact(long ord) {

            this.termIndex = ord;
            this.termId = termIds[(int) termIndex];
            // Fills the reused bytes with the term text, so whatever term() returned changes on
            // the next seek.
            hash.getTerm(bytes, termId);
        }

        /**
         * Takes the insertion index of text in the sorted ids; an index past the end returns END
         * without moving, and otherwise the landed term is compared bytewise to tell an exact hit
         * from the next larger term.
         */
        @Override
        public SeekStatus seekCeil(BytesRef text) {

            // Advance to the correct position
            int seekIndex = hash.bisectLeft(termIds, text);

            // Are we at the end?
            if (seekIndex >= termIds.length) {
                return SeekStatus.END;
            }

            // Set the seek point
            seekExact(seekIndex);

            // Do we exactly match the target?
            return text.bytesEquals(bytes) ? SeekStatus.FOUND : SeekStatus.NOT_FOUND;
        }

        @Override
        public BytesRef next() {

            // Are we at the end?
            long nextTermIndex = termIndex + 1L;
            if (nextTermIndex >= termIds.length) {
                return null;
            }

            // Lookup the next term
            seekExact(nextTermIndex);
            return bytes;
        }

        protected PostingsEnum docs(PostingsEnum reuse) {
            if (reuse instanceof MemoryDocsEnum) {
                // Reuses the caller's enum when it has the right type, resetting it with the
                // current term's frequency.
                return ((MemoryDocsEnum) reuse).reset(freq(termId));
            } else {
                return new MemoryDocsEnum().reset(freq(termId));
            }
        }

        /**
         * Document 0 is the only one, so when it is deleted there are no postings; flags carrying
         * the FREQS (0x8) or POSITIONS (0x18) bits go to positions, which returns null in this
         * base class.
         */
        @Override
        public PostingsEnum postings(Bits liveDocs, PostingsEnum reuse, int flags) {

            // Deleted?
            if (liveDocs != null && !liveDocs.get(0)) {
                return null;
            }

            // Frequencies or positions requested?
            return (flags & 0x18) != 0 ? positions(termId) : docs(reuse);
        }
    }
}
