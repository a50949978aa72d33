/*
 * Splits a multi-valued field by re-reading its term vector. The first pass in addTerms walks the
 * postings of the value-scope marker term. Each occurrence whose payload has scope depth 1 marks
 * one value, with its start position, span, start offset and length. The filter then picks either
 * a collecting AcceptBuffer or an inert FieldBuffer for that value. If some values were dropped
 * and some kept, a second pass walks every term. It stores term and payload bytes in one shared
 * builder and hands each position to the buffer whose position range holds it. Each accepted
 * buffer later replays its terms through TS, with positions and offsets rebased to the value's
 * start.
 */
package com.bradato.lucene.index.document;

import com.bradato.lucene.LuceneConstants;
import com.bradato.lucene.analysis.BytesRefTokenStream;
import com.bradato.lucene.analysis.PayloadReader;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;

/**
 * Splits the values of a field, read back from its term vector, into separate fields.
 * 
 * After calling {@link #addTerms(String, Terms)}, {@link #get(int)} returns a field holding
 * the terms of the value at the given index if that value was selected by the filter,
 * and <code>null</code> otherwise.
*/
public class FieldValueSplitter {

    /**
     * Marker term: the scope span prefix followed by "."; its depth-1 occurrences delimit the
     * top-level values.
     */
    private static final BytesRef VALUE_SCOPE = new BytesRef(LuceneConstants.SCOPE_SPAN_TOKEN_PREFIX + ".");
    private final boolean[] filter;
    private final FieldBuffer[] values;
    /**
     * One store for all term and payload bytes from the second pass; accepted buffers keep only
     * start and length pairs into it.
     */
    private final BytesRefBuilder bytes = new BytesRefBuilder();

    /**
     * Splits based on the given boolean filter.
     * 
     * @param filter An array of booleans, with {@code true} indicating that the value
     *   should be returned by {@link #get(int)}.
     */
    public FieldValueSplitter(boolean[] filter) {
        // The filter is not copied, and its length fixes the number of value slots. It must have
        // at least one entry per top-level value, or the first pass indexes past its end.
        this.filter = filter;
        this.values = new FieldBuffer[filter.length];
    }

    public int size() {
        return this.values.length;
    }

    /**
     * Null both for values the filter dropped and for slots no marker occurrence filled.
     */
    public IndexableField get(int index) {
        return this.values[index] != null && this.values[index].accept() ? this.values[index] : null;
    }

    /**
     * Returns false when no value was removed, including when the marker term is absent, so the
     * field can stay as it is. Returns true when at least one value was removed. Example: filter
     * {true, false, true} over three values gives acceptCount 2 and removeCount 1, so the second
     * pass runs and get(1) alone returns null. If every value is removed, no term is read and
     * every get returns null.
     */
    public boolean addTerms(String name, Terms terms) throws IOException {

        int acceptCount = 0;
        int removeCount = 0;

        PayloadReader payload = new PayloadReader();
        int offsetAdjust = 0;
        int valueIndex = 0;

        TermsEnum iter = terms.iterator();
        if (iter.seekExact(VALUE_SCOPE)) {

            PostingsEnum docs = iter.postings(null, null, PostingsEnum.OFFSETS | PostingsEnum.PAYLOADS);
            // A term vector holds a single document, so only the first nextDoc result is read.
            if (docs.nextDoc() != Integer.MAX_VALUE) {

                int freq = docs.freq();
                for (int i = 0; i < freq; i++) {

                    int pos = docs.nextPosition();
                    payload.load(docs.getPayload());
                    // Nested scopes (depth above 1) sit inside a top-level value and do not start
                    // a new one.
                    if (payload.scopeDepth() == 1) {

                        int startOffset = docs.startOffset();
                        int length = docs.endOffset() - docs.startOffset();

                        // The filter is indexed by a separate count of depth-1 values, so nested
                        // scope entries take up no filter slots.
                        if (this.filter[valueIndex]) {
                            acceptCount++;
                            this.values[valueIndex] = new AcceptBuffer(name, this.bytes, pos, payload.span(), startOffset, length);
                        } else {
                            removeCount++;
                            offsetAdjust += length;
                            this.values[valueIndex] = new FieldBuffer(name, pos, payload.span(), startOffset, length);
                        }
                        valueIndex++;
                    }
                }
            }
        }

        // Nothing removed: the caller keeps the field as indexed.
        if (removeCount == 0) {
            return false;
        }
        // Everything removed: there are no terms to collect for any value.
        if (acceptCount == 0) {
            return true;
        }

        // The postings enum is passed back in on each term so it can be reused.
        PostingsEnum docs = null;
        iter = terms.iterator();
        for (BytesRef term = iter.next(); term != null; term = iter.next()) {

            // Each term's bytes are appended once and shared by all of its positions.
            int termStart = this.bytes.length();
            int termLength = term.length;
            this.bytes.append(term);

            // Positions of a term arrive in increasing order, so the value cursor restarts at
            // value 0 for each term and only moves forward.
            FieldBuffer currentValue = this.values[0];
            int currentValueIndex = 0;
            
            docs = iter.postings(null,  docs, PostingsEnum.OFFSETS | PostingsEnum.PAYLOADS);
            if (docs.nextDoc() != Integer.MAX_VALUE) {

                int freq = docs.freq();
                for (int i = 0; i < freq; i++) {

                    int pos = docs.nextPosition();
                    BytesRef payloadBytes = docs.getPayload();

                    int payloadStart = this.bytes.length();
                    int payloadLength = payloadBytes != null ? payloadBytes.length : 0;
                    // A missing payload is stored as length 0, and TS then sets no payload for
                    // that token.
                    if (payloadBytes != null) {
                        this.bytes.append(payloadBytes);
                    }

                    // Skips to the first value whose last position is at or beyond pos.
                    while (pos > currentValue.endPos) {
                        currentValueIndex++;
                        currentValue = this.values[currentValueIndex];
                    }

                    // On a dropped value add does nothing, so only accepted values keep terms.
                    currentValue.add(termStart, termLength, pos, docs.startOffset(), docs.endOffset(), payloadStart, payloadLength);

                }
            }
        }

        return true;

    }

    /**
     * Describes one value's range. Positions run from pos to endPos inclusive, and offsets run
     * from startOffset over length characters. On its own it rejects the value and ignores every
     * term. The index options store term vectors with positions and payloads for the field it
     * produces.
     */
    private static class FieldBuffer extends BradatoField {

        protected final int pos;
        protected final int endPos;
        protected final int span;
        protected final int startOffset;
        protected final int length;

        public FieldBuffer(String fieldName, int pos, int span, int startOffset, int length) {
            super(fieldName);
            this.pos = pos;
            // Inclusive end: pos 10 with span 3 gives endPos 12, covering positions 10, 11 and 12.
            this.endPos = pos + span - 1;
            this.span = span;
            this.startOffset = startOffset;
            this.length = length;
        }

        @Override
        public boolean tokenized() {
            return true;
        }

        @Override
        public IndexOptions indexOptions() {
            return IndexOptions.DOCS_AND_FREQS_AND_POSITIONS;
        }

        @Override
        public boolean storeTermVectors() {
            return true;
        }

        @Override
        public boolean storeTermVectorPositions() {
            return true;
        }

        @Override
        public boolean storeTermVectorPayloads() {
            return true;
        }

        public void add(int termStart, int termLength, int pos, int startOffset, int endOffset, int payloadStart, int payloadLength) {}

        public boolean accept() {
            return false;
        }

    }

    /**
     * Collects the terms of an accepted value, one slot per position in its span. Each slot is a
     * linked list of Pos kept in start-offset order.
     */
    private static class AcceptBuffer extends FieldBuffer {

        private final BytesRefBuilder bytes;
        private final Pos[] positions;

        public AcceptBuffer(String fieldName, BytesRefBuilder bytes, int pos, int span, int startOffset, int length) {
            super(fieldName, pos, span, startOffset, length);
            this.bytes = bytes;
            this.positions = new Pos[span];
        }

        @Override
        public boolean accept() {
            return true;
        }

        @Override
        public boolean storeTermVectorOffsets() {
            // Offsets are stored only when the value covers at least one character.
            return this.length > 0;
        }

        @Override
        public TokenStream tokenStream(Analyzer analyzer, TokenStream reuse) {
            // The value's length becomes the stream's final offset.
            return new TS(this.bytes.get(), this.positions, this.length);
        }

        @Override
        public void add(int termStart, int termLength, int termPos, int termStartOffset, int termEndOffset, int payloadStart, int payloadLength) {

            // Positions and offsets are made relative to the value. With the value at position 10
            // and offset 40, a term at position 12 spanning offsets 45 to 50 goes to slot 2 with
            // offsets 5 to 10.
            int index = termPos - this.pos;
            Pos p = new Pos(termStart, termLength, termStartOffset - this.startOffset, termEndOffset - this.startOffset,
                            payloadStart, payloadLength);

            // When two entries share a start offset, the later one goes after the earlier, because
            // the loop advances past equal offsets; the order in which terms were added is kept.
            if (this.positions[index] == null) {

                // Start at 0

                this.positions[index] = p;

            } else if (p.startOffset < this.positions[index].startOffset) {

                // Insert at 0

                p.next = this.positions[index];
                this.positions[index] = p;

            } else {

                // Insert in order

                Pos cursor = this.positions[index];
                while (cursor.next != null && cursor.next.startOffset <= p.startOffset) {
                    cursor = cursor.next;
                }

                p.next = cursor.next;
                cursor.next = p;
            }
        }
    }

    /**
     * One token of an accepted value. It holds term and payload locations in the shared byte store
     * and offsets relative to the value. next links further tokens at the same position.
     */
    private static final class Pos {

        private final int termStart;
        private final int termLength;
        private final int startOffset;
        private final int endOffset;
        private final int payloadStart;
        private final int payloadLength;
        private Pos next;

        public Pos(int termStart, int termLength, int startOffset, int endOffset, int payloadStart, int payloadLength) {
            this.termStart = termStart;
            this.termLength = termLength;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.payloadStart = payloadStart;
            this.payloadLength = payloadLength;
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append("[term=(").append(this.termStart).append(", ").append(this.termLength);
            buffer.append("), offset=(").append(this.startOffset).append(", ").append(this.endOffset);
            buffer.append("), payload=(").append(this.payloadStart).append(", ").append(this.payloadLength).append(")]");
            if (this.next != null) {
                buffer.append(", ").append(this.next);
            }
            return buffer.toString();
        }
        
    }

    /**
     * Replays an accepted value from its slots. The first token in a filled slot gets an increment
     * of 1 plus one per empty slot skipped, and tokens after it in the same slot get 0. Example:
     * slots [A, empty, B then C] emit A with 1, B with 2 and C with 0.
     */
    private static final class TS extends TokenStream {

        private final BytesRefTokenStream.ByteTermAttribute term;
        private final PositionIncrementAttribute positionIncrement;
        private final PayloadAttribute payload;
        private final OffsetAttribute offsets;
        private final BytesRef data;
        private final Pos[] positions;
        private final int endOffset;

        private final BytesRef payloadBytes = new BytesRef();
        private final BytesRef termBytes = new BytesRef();

        private Pos nextPos = null;
        private int nextIndex = 0;

        public TS(BytesRef data, Pos[] positions, int endOffset) {
            this.data = data;
            this.positions = positions;
            // Term and payload refs point into the shared array; only offset and length change per
            // token, so no bytes are copied.
            this.payloadBytes.bytes = this.data.bytes;
            this.termBytes.bytes = this.data.bytes;
            this.endOffset = endOffset;
            this.term = this.addAttribute(BytesRefTokenStream.ByteTermAttribute.class);
            this.positionIncrement = this.addAttribute(PositionIncrementAttribute.class);
            this.offsets = this.addAttribute(OffsetAttribute.class);
            this.payload = this.addAttribute(PayloadAttribute.class);
        }

        @Override
        public void reset() throws IOException {
            super.reset();
            this.nextPos = null;
            this.nextIndex = 0;
        }
        
        private Pos init(Pos pos) {

            this.termBytes.offset = pos.termStart;
            this.termBytes.length = pos.termLength;
            this.term.setBytesRef(this.termBytes);

            // clearAttributes runs before each init, so a token with no payload leaves the payload
            // cleared.
            if (pos.payloadLength != 0) {
                this.payloadBytes.offset = pos.payloadStart;
                this.payloadBytes.length = pos.payloadLength;
                this.payload.setPayload(this.payloadBytes);
            }

            // Offsets are set only for a non-empty range; otherwise they stay at their cleared
            // values.
            if (pos.startOffset < pos.endOffset) {
                this.offsets.setOffset(pos.startOffset, pos.endOffset);
            }

            return pos.next;
        }

        @Override
        public boolean incrementToken() {

            if (this.nextPos != null) {

                this.clearAttributes();
                this.positionIncrement.setPositionIncrement(0);
                this.nextPos = this.init(this.nextPos);
                return true;
            }

            int nextIncrement = 1;
            while (this.nextIndex < this.positions.length && this.positions[this.nextIndex] == null) {
                nextIncrement++;
                this.nextIndex++;
            }

            if (this.nextIndex < this.positions.length) {

                this.clearAttributes();
                this.positionIncrement.setPositionIncrement(nextIncrement);
                this.nextPos = this.init(this.positions[this.nextIndex]);
                this.nextIndex++;

                return true;
            }

            return false;
        }

        @Override
        public final void end() {
            // The final offset is the value's length, matching the rebased offsets of its tokens.
            this.positionIncrement.setPositionIncrement(1);
            this.offsets.setOffset(this.endOffset, this.endOffset);
        }
    }

}
