/*
 * Records the frequency of each term in one in-memory document field, along with a varint stream
 * of its positions, spans and optional offsets, and replays them through a single-document
 * PostingsEnum. add appends entries to a per-term stream in the shared byte blocks, and starts and
 * ends mark where each stream begins and where writing currently stops. addFieldValue registers
 * source values whose 1-based numbers are written next to the offsets. positions opens a reader on
 * one term's stream and passes it, with the value table and frequency, to MemoryPositionsEnum,
 * which decodes the entries in the order they were written.
 */
package com.bradato.lucene.index.memory;

import com.bradato.lucene.analysis.PayloadReader;
import com.bradato.lucene.util.ByteBlockStream;
import com.bradato.lucene.util.ByteTermHash;
import com.bradato.sdk.ingest.IngestFieldValue;

import java.util.Arrays;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.BytesRef;

public final class MemoryProxField extends MemoryTerms {

    private static final IngestFieldValue[] EMPTY_VALUES = new IngestFieldValue[0];

    /**
     * Per-term counters and stream bounds, indexed by the term id passed to add; all three start
     * as the shared empty array and always grow together.
     */
    private int[] freq = DEFAULT_FREQ;
    private int[] starts = DEFAULT_FREQ;
    private int[] ends = DEFAULT_FREQ;
    /**
     * Field values in registration order; the number handed out by addFieldValue is the index plus
     * one, so 0 stays free to mean no value.
     */
    private IngestFieldValue[] values = EMPTY_VALUES;
    private int valueCount = 0;

    protected MemoryProxField(String field, ByteTermHash hash, ByteTermHash.Hist hist) {
        super(field, hash, hist);
    }

    /**
     * Offsets are reported only once at least one non-null field value has been registered.
     */
    @Override
    public boolean hasOffsets() {

        // Are we using offsets?
        return valueCount != 0;
    }

    @Override
    public boolean hasFreqs() {
        return true;
    }

    @Override
    public boolean hasPositions() {
        return true;
    }

    @Override
    public boolean hasPayloads() {
        return true;
    }

    @Override
    public int freq(int termId) {
        return freq[termId - 1];
    }

    @Override
    public PostingsEnum positions(int termId) {

        // Return the source iterator
        ByteBlockStream stream = blocks.streamReader();
        // The reader covers only the bytes written for this term, from its stream start to its
        // current write end.
        stream.seek(starts[termId - 1], ends[termId - 1]);
        return new MemoryPositionsEnum(values, stream, freq[termId - 1]);
    }

    @Override
    public int addFieldValue(IngestFieldValue value) {

        // Do we have a field value to track?
        if (value != null) {

            // Expand field value tracking, as needed
            if (valueCount == values.length) {
                // Grows to twice the length plus one so that the empty starting array can also
                // grow; lengths go 0, 1, 3, 7.
                values = Arrays.copyOf(values, values.length * 2 + 1);
            }

            // Update the field value tracking and return its field number
            values[valueCount] = value;
            valueCount += 1;
            // Returns the 1-based number, so the first value gets 1.
            return valueCount;
        }

        // No field value to track
        return 0;
    }

    @Override
    public void add(int fieldId, int termId, int position, int span, int startOffset, int endOffset) {

        // Expand term vectors, as needed
        if (termId == freq.length) {
            // Sizes from termId + 1 so that this id fits, and copies all three arrays to the same
            // new length.
            int newSize = ArrayUtil.oversize(termId + 1, 32);
            freq = Arrays.copyOf(freq, newSize);
            starts = Arrays.copyOf(starts, newSize);
            ends = Arrays.copyOf(ends, newSize);
        }

        // Track the term by position
        int fd = freq[termId];
        // A zero count means the term has no stream yet, so one is created with its end at its
        // start, and the cached sort order is dropped because a new term joined the field.
        if (fd == 0) {
            starts[termId] = blocks.createStream();
            ends[termId] = starts[termId];
            freq[termId] = 1;
            sort = null;
        } else {
            freq[termId] = fd + 1;
        }

        // Write out the position and span (for phrases)
        if (span > 1) {
            // The low bit of the first varint flags a following span; position 5 with span 3
            // writes 11 and then 3.
            ends[termId] = blocks.streamWriteVInt(ends[termId], (position << 1) | 1);
            ends[termId] = blocks.streamWriteVInt(ends[termId], span);
        } else {
            // Without a span, position 5 writes only 10, and the reader assumes a span of 1.
            ends[termId] = blocks.streamWriteVInt(ends[termId], (position << 1));
        }

        // Write out the field value and offsets (if defined)
        if (fieldId == 0 || startOffset >= endOffset) {
            // Offsets are kept only with a field value and a non-empty range; otherwise a single 0
            // is written and the field value is dropped.
            ends[termId] = blocks.streamWriteVInt(ends[termId], 0);
        } else {
            // The end is stored as a length, so the range 4..9 writes the field number, then 4,
            // then 5.
            ends[termId] = blocks.streamWriteVInt(ends[termId], fieldId);
            ends[termId] = blocks.streamWriteVInt(ends[termId], startOffset);
            ends[termId] = blocks.streamWriteVInt(ends[termId], endOffset - startOffset);
        }
    }

    /**
     * Gives the field value of the position last read by nextPosition; any other enum type yields
     * null.
     */
    public static IngestFieldValue getIngestFieldValue(PostingsEnum docs) {
        if (docs instanceof MemoryPositionsEnum) {
            return ((MemoryPositionsEnum) docs).fieldValue;
        } else {
            return null;
        }
    }

    /**
     * Walks one term's stream for the sole document 0; each nextPosition call decodes one entry in
     * the order add wrote it, and freq tells how many entries exist.
     */
    private static final class MemoryPositionsEnum extends PostingsEnum {

        private final IngestFieldValue[] values;
        private final BytesRef payload = new BytesRef(10);
        private final ByteBlockStream stream;
        private final int freq;

        private int nextDoc = 0;
        private int span;
        private int startOffset = -1;
        private int endOffset = -1;
        private IngestFieldValue fieldValue;

        public MemoryPositionsEnum(IngestFieldValue[] values, ByteBlockStream stream, int freq) {
            this.values = values;
            this.stream = stream;
            this.freq = freq;
        }

        @Override
        public long cost() {
            return 1;
        }

        @Override
        public int docID() {
            return 0;
        }

        @Override
        public int freq() {
            return freq;
        }

        @Override
        public int startOffset() {
            return startOffset;
        }

        @Override
        public int endOffset() {
            return endOffset;
        }

        @Override
        public BytesRef getPayload() {
            // The payload is built from the span of the last read position and reuses one buffer
            // across calls.
            return PayloadReader.getSpanPayload(span, payload);
        }

        @Override
        public int nextDoc() {
            // Yields document 0 once and then Integer.MAX_VALUE, which PostingsEnum treats as
            // NO_MORE_DOCS.
            int result = nextDoc;
            nextDoc = Integer.MAX_VALUE;
            return result;
        }

        @Override
        public int advance(int target) {
            // Only target 0 can land on the single document; any other target exhausts the enum.
            return target == 0 ? nextDoc() : Integer.MAX_VALUE;
        }

        @Override
        public int nextPosition() {

            // Read the position and span (if defined)
            int code = stream.readVInt();
            // Mirrors add: a set low bit means a span varint follows, and otherwise the span is 1.
            span = (code & 1) != 0 ? stream.readVInt() : 1;

            // Read the field value and offsets (if defined)
            int fieldId = stream.readVInt();
            if (fieldId == 0) {
                fieldValue = null;
                startOffset = -1;
                endOffset = -1;
            } else {
                // Field numbers are 1-based, and the stored length is added back to rebuild the
                // end offset.
                fieldValue = values[fieldId - 1];
                startOffset = stream.readVInt();
                endOffset = startOffset + stream.readVInt();
            }

            // Return the position
            return (code >>> 1);
        }
    }
}
