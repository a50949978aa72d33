package com.bradato.lucene.search.spans;

import java.io.IOException;

import org.apache.lucene.search.Explanation;

/**
 * This class is a delegate for a multi-term span enum that collects all adjacent spans into a single
 * contiguous overall span. This allows a boolean query such as ((Aurora Highlands) OR (Autism Rally))
 * to match both the "Autism Rally" phrase in Aurora, CA and also "Aurora Highlands" in Denver, CO, but drop
 * the words not matched in each case.
 */
public final class AdjacentSpanEnum extends SpanEnum {
    private final SpanEnum span;

    // Ring buffers for the content of the current merged span
    private final int[] rr_start;
    private final int[] rr_length;

    // Pointers into the ring buffers for the start and end of the current span
    private int rr_startIndex = 0;
    private int rr_endIndex = 0;

    private boolean hasNext = false;

    /**
     * maxSpan is the ring buffer capacity, so it is the most source spans one merged span can
     * hold.
     */
    public AdjacentSpanEnum(SpanEnum span, int maxSpan) {
        this.span = span;
        rr_start = new int[maxSpan];
        rr_length = new int[maxSpan];
    }

    @Override
    public void addFreq(float f, int count) throws IOException {
        span.addFreq(f, count);
    }

    @Override
    public float score(float norm) {
        return span.score(norm);
    }

    @Override
    public Explanation[] explain(Explanation norm) {
        return span.explain(norm);
    }

    @Override
    public float positionScore(int length) {
        return span.positionScore(length);
    }

    @Override
    public void collect(OffsetCollector collector) throws IOException {
        span.collect(collector);
    }

    @Override
    public int nextDocInternal() throws IOException {
        doc = span.nextDocInternal();
        return doc;
    }

    @Override
    public int advanceInternal(int doc) throws IOException {
        this.doc = span.advanceInternal(doc);
        return this.doc;
    }

    @Override
    public boolean first() throws IOException {
        if(span.first()) {
            initSpan();
            return true;
        }

        return false;
    }

    private void initSpan() throws IOException {
        // Put the first span into our ring buffer as the start of a merged span
        start = span.start;
        end = span.end;
        length = span.length;

        rr_startIndex = 0;
        rr_endIndex = 1;

        rr_start[0] = span.start;
        rr_length[0] = span.length;

        nextSpan();

        // While the ring buffer still has room and the next span connects to the end,
        // append that span.
        while(hasNext && rr_endIndex != rr_startIndex && span.start <= end) {
            addSpan();
        }
    }

    private void addSpan() throws IOException {
        rr_start[rr_endIndex] = span.start;
        rr_length[rr_endIndex] = span.length;

        end = span.end;
        // length sums the lengths of the source spans, not end minus start.
        length += span.length;

        rr_endIndex = (rr_endIndex + 1) % rr_start.length;

        nextSpan();
    }

    private void nextSpan() throws IOException {
        hasNext = span.next();

        // Skip over any span that is entirely contained within the current span
        while(hasNext && span.end <= end) {
            hasNext = span.next();
        }
    }

    @Override
    public boolean next() throws IOException {
        // Check to see if there is another span
        if(hasNext) {
            // If the next span overlaps the current one, append it and slide the start to the right
            if(span.start <= end) {
                // This is sliding the start
                length -= rr_length[rr_startIndex];

                // An overlapping span can only be pending here with a full buffer: initSpan
                // appends until the buffer is full, and each slide keeps it full. Dropping the
                // oldest entry frees the slot that addSpan refills, giving a sliding window of
                // maxSpan spans.
                rr_startIndex = (rr_startIndex + 1) % rr_start.length;
                start = rr_start[rr_startIndex];

                // This adds the new end
                addSpan();
            } else {
                // This is the first in a new series of spans, rebuild
                initSpan();
            }

            return true;
        }

        return false;
    }
}
