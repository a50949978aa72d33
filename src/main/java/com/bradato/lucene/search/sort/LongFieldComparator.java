/*
 * Sorts by a long, date or money field expression evaluated per document and keeps one long per
 * slot. Evaluation starts nextValue at the SortMode default, hands the doc to a segment builder
 * and flushes the expression, whose addLong, addDate or addMoney callback overwrites nextValue.
 * compareTop and set share the result through nextDoc, so a set right after compareTop for the
 * same doc does not evaluate twice. compareRandom and encode reset nextDoc to -1 and evaluate via
 * the segment array by id.
 */
package com.bradato.lucene.search.sort;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldArgument;

import java.io.IOException;

/**
 * Computes a sort ordering based on a long, date or money field expression.
 */
public final class LongFieldComparator extends FieldComparator {
    private final long defaultValue;
    private final long[] values;
    private long nextValue;
    private long top;

    public LongFieldComparator(final DocumentBuilder context, final FieldArgument arg,
                             final SortInfo sort, SortMode order) throws IOException {
        super(context, arg, order.ascending);
        // Long.MAX_VALUE or Long.MIN_VALUE from SortMode, chosen so an expression that reports
        // nothing sorts where that mode puts nulls.
        this.defaultValue = order.longValue();
        this.values = sort.longSlots();
    }

    @Override
    public final int compare(final int slot1, final int slot2) {
        long x = values[slot1];
        long y = values[slot2];
        // Direction is already applied through greaterThan and lessThan; ascending, x=2 and y=7
        // return -1.
        return x > y ? greaterThan : x < y ? lessThan : 0;
    }

    @Override
    public final int compareRandom(final int segmentId, final int segmentOffset, final int doc) throws IOException {
        this.nextDoc = -1;
        this.nextValue = defaultValue;

        // Evaluates through the builder of the given segment, not the current one, and pushes no
        // score, unlike compareTop and set.
        this.segments[segmentId].addDoc(doc);
        this.expression.flush();
        return top > this.nextValue ? greaterThan : top < this.nextValue ? lessThan : 0;
    }

    @Override
    public final int compareTop(final int doc) throws IOException {
        this.nextDoc = doc;
        this.nextValue = defaultValue;

        this.context.addScore(this.scorer);
        // Score first, then the doc, then flush; the flush is what triggers the callbacks that set
        // nextValue.
        this.current.addDoc(doc);
        this.expression.flush();
        return top > this.nextValue ? greaterThan : top < this.nextValue ? lessThan : 0;
    }

    @Override
    public final void setTop(final int slot) {
        this.top = values[slot];
    }

    @Override
    public final void set(final int slot, final int doc) throws IOException {
        // Re-evaluation happens only when the doc differs from the one compareTop last cached.
        if (this.nextDoc != doc) {
            this.nextDoc = doc;
            this.nextValue = defaultValue;
            this.context.addScore(this.scorer);
            this.current.addDoc(doc);
            this.expression.flush();
        }
        values[slot] = this.nextValue;
    }

    @Override
    public final String get(int slot) {
        return NumberUtils.encodeLong7bit(values[slot]);
    }

    @Override
    public String encode(int segmentId, int segmentOffset, int doc) throws IOException {
        this.nextDoc = -1;
        this.nextValue = defaultValue;

        this.segments[segmentId].addDoc(doc);
        this.expression.flush();
        return NumberUtils.encodeLong7bit(this.nextValue);
    }

    /**
     * Returns the placeholder used when the expression reports no value.
     */
    public final long defaultValue() {
        return defaultValue;
    }

    @Override
        public void addLong(int type, long value) {
            // Long, date and money values are all stored as plain longs, so they compare
            // numerically with one another.
            nextValue =  value;
        }

    @Override
        public void addDate(int type, long value) {
            nextValue =  value;
        }

    @Override
        public void addMoney(int type, long value) {
            nextValue =  value;
        }

}
