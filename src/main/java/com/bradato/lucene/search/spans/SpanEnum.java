package com.bradato.lucene.search.spans;

import java.io.IOException;

import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Explanation;

/**
 * This class passes raw frequency up the span tree.  The only major use case
 * for this is highlighting.  It functions almost identical to the lucene
 * class {@link PostingsEnum} except with the exception of weighted scoring.  The
 * actual score is left to the scorer
 *
 */
public abstract class SpanEnum extends DocIdSetIterator {

    /**
     * -1 marks an enum not yet positioned on any document or span.
     */
    public int doc = -1;
    public int start = -1;
    public int end = -1;
    /**
     * Number of terms in the span; slop and position are derived from it.
     */
    public int length = 1;

    /**
     * Two additional members to allow fast sorting.
     */
    public SpanEnum next = null;
    public int slot = 0;

    /**
     * Create a new enumeration over Spans.
     */
    public SpanEnum() {
    }

    @Override
    public final int docID() {
        return doc;
    }

    @Override
    public long cost() {
        return 0;
    }

    /**
     * Adds a frequency value.  This is intended to be used to provide early frequency data
     * to a scorer.
     * @param weight    The weight that should be used with this freq (the amount of freq that
     *                  actually represents an OR operation in this span tree.
     * @param freq      The amount of frequency.
     * @exception IOException   Thrown by subclasses in the event that information provided
     *                          by the implementation (usually term frequency) cannot be
     *                          loaded.
     */
    public abstract void addFreq(final float weight, int freq) throws IOException;

    public abstract float score(float maxSlopAdjustment);

    public abstract Explanation[] explain(Explanation maxSlopAdjustment);

    /**
     * If the reader implementation supports term freq, you can pull that directly from
     * this method.  By default this returns -1.
     * @return          The term frequency, or -1 if not available.
     * @exception IOException   Thrown if the reader throws an exception.
     */
    public int freq() throws IOException {
        return -1;
    }

    /**
     * Scores the current span.  The base implementation always returns one.
     * @return                  The span's score (should be non-negative).
     * @exception IOException   Thrown if score requires dynamic information and
     *                      that information could not be loaded.
     */
    public float score() throws IOException {
        return 1;
    }

    /**
     * Generates a explanation detailing how this span is frequent/scored.  This
     * should not alter how the span is weighted.  The default implementation creates
     * an explanation with a value of {@link #score()}.
     * @return              The span's explanation.
     * @exception IOException   Thrown if any of the child spans thrown this exception.
     */
    public Explanation explain() throws IOException {
        return Explanation.match(score(), String.format("span(start=%d, end=%d, length=%d)", start, end, length));
    }

    /**
     * Scores the current span with the provided position index.  This is used to score edit
     * distances and other span requires specific user provided information.  In pratice
     * this is used to score span not near's skip factor and near-dist allowed differences.
     * @param position      The position value of the score request.
     * @return              The position scores.
     */
    public abstract float positionScore(int position);

    /**
     * If the position is being emitted, this collect the positions from the terms in this span.
     * @param collector         Collector for position data.
     * @exception IOException       Thrown if the position cannot be loaded.
     */
    public abstract void collect(OffsetCollector collector) throws IOException;

    /**
     * @return The slop (span length minus term length).
     */
    public final int slop() {
        // For start 3, end 7, length 2 the slop is 2; it never goes negative.
        return Math.max(0, end - start - length);
    }

    /**
     * @return The first position the span matched at.
     */
    public final int position() {
        // For end 7 and length 2 the position is 5, clamped to zero.
        return Math.max(0, end - length);
    }

    /**
     * @return The number of span scans used to generate the span.
     */
    public int tf() throws IOException {
        // Starts at 1 for the current span and consumes the rest, so the enum is exhausted
        // afterwards.
        int freq = 1;
        while (next()) {
            freq++;
        }
        return freq;
    }

    @Override
    public final int nextDoc() throws IOException {
        int d = nextDocInternal();
        while (d != DocIdSetIterator.NO_MORE_DOCS) {
            // Documents with no matching span are skipped, so a returned doc always has a
            // positioned first span.
            if (first()) {
                return d;
            }
            d = nextDocInternal();
        }
        return DocIdSetIterator.NO_MORE_DOCS;
    }

    @Override
    public final int advance(final int target) throws IOException {
        int d = advanceInternal(target);
        while (d != DocIdSetIterator.NO_MORE_DOCS) {
            if (first()) {
                return d;
            }
            // After a failed advance target, move on with nextDocInternal since the target was
            // already passed.
            d = nextDocInternal();
        }
        return DocIdSetIterator.NO_MORE_DOCS;
    }

    /**
     * Moves to the next document without positioning on its first span.
     */
    public abstract int nextDocInternal()
        throws IOException;

    /**
     * Moves to the first document at or beyond the target without positioning on its first span.
     */
    public abstract int advanceInternal(int target)
        throws IOException;

    /**
     * Positions the enumeration on the first matching span of the current document.
     */
    public abstract boolean first() throws IOException;

    /**
     * Scans to the next span.  If the enumeration has not yet reached a document
     * call next document.
     * @return              True if the enumeration has not "rolled over".
     * @exception IOException       Thrown iff thrown from being called.
     */
    public abstract boolean next() throws IOException;

    /**
     * Advances the span enumeration past any spans equal to the supplied span bounds.
     * @param nextStart         The start span to advance past.
     * @param nextEnd           The end span to advance past.
     * @return                  True if the enumeration still has a span.
     * @exception IOException   Thrown by implementation.
     */
    public boolean advanceSpan(final int nextStart, final int nextEnd) throws IOException {
        boolean hasNext = true;
        // Skips duplicates of the given bounds so identical spans are counted only once.
        while (hasNext && (this.start == nextStart) && (this.end == nextEnd)) {
            hasNext = next();
        }
        return hasNext;
    }

    /**
     * Compares the span with the enums including the enum's span bounds values.
     */
    public final int spanCompare(final int start, final int end) {
        // Orders by start, then by end; the result is a sign, not a distance.
        return (this.start == start) ? (this.end - end) : (this.start - start);
    }

    /**
     * Compares the enums ignoring the span bound and slot values.
     */
    public final boolean spanLessThan(final int start, final int end) {
        return (this.start == start) ? (this.end < end) : (this.start < start);
    }

    /**
     * Compares the enums span bounds and slot values if required.
     */
    public final boolean spanLessThanSlot(final int start, final int end, final int slot) {
        // Slot breaks ties between identical bounds, giving a total order for sorting.
        return (this.start == start) ? ((this.end == end) ? (this.slot < slot) : this.end < end) : (this.start < start);
    }

    @Override
    public String toString() {
        return String.format("Span[doc=%d, start=%d, end=%d, length=%d, slop=%d]", this.doc, this.start, this.end, this.length, this.slop());
    }

}
