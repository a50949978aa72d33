/*
 * Sorts by an int field expression evaluated per document. Each evaluation resets nextValue to the
 * SortMode default, feeds the doc to a segment builder and flushes the expression, which reports
 * its result through addInteger or addBoolean, overwriting nextValue. If neither callback fires,
 * the default remains and the document lands where SortMode places missing values. compareTop
 * records nextDoc so that set for the same doc skips re-evaluation, while compareRandom and encode
 * set nextDoc to -1 so their results are never reused by set.
 */
package com.bradato.lucene.search.sort;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldArgument;

import java.io.IOException;

/**
 * Computes a sort ordering based on an int field expression.
 */
public final class IntegerFieldComparator extends FieldComparator {
    private final int defaultValue;
    private final int[] values;
    private int nextValue;
    private int top;

    public IntegerFieldComparator(final DocumentBuilder context, final FieldArgument arg,
                                final SortInfo sort, SortMode order) throws IOException {
        super(context, arg, order.ascending);
        // The default is Integer.MAX_VALUE or Integer.MIN_VALUE; for example ascending with nulls
        // last gives MAX_VALUE, so documents without a value sort after all others.
        this.defaultValue = order.intValue();
        this.values = sort.intSlots();
    }

    @Override
    public final int compare(final int slot1, final int slot2) {
        int x = values[slot1];
        int y = values[slot2];
        // greaterThan and lessThan already carry the direction, so no negation is needed:
        // descending, x=5 and y=3 return -1.
        return x > y ? greaterThan : x < y ? lessThan : 0;
    }

    @Override
    public final int compareRandom(final int segmentId, final int segmentOffset, final int doc) throws IOException {
        // Uses the builder of the given segment rather than the current one, so any segment can be
        // evaluated without calling setSegment; no score is pushed on this path.
        this.nextDoc = -1;
        this.nextValue = defaultValue;

        this.segments[segmentId].addDoc(doc);
        this.expression.flush();
        return top > this.nextValue ? greaterThan : top < this.nextValue ? lessThan : 0;
    }

    @Override
    public final int compareTop(final int doc) throws IOException {
        this.nextDoc = doc;
        this.nextValue = defaultValue;

        // The current score is pushed into the builder before the document, as set also does.
        this.context.addScore(this.scorer);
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
        return NumberUtils.encodeInt7bit(values[slot]);
    }

    @Override
    public String encode(int segmentId, int segmentOffset, int doc) throws IOException {
        this.nextDoc = -1;
        this.nextValue = defaultValue;

        this.segments[segmentId].addDoc(doc);
        this.expression.flush();
        return NumberUtils.encodeInt7bit(this.nextValue);
    }

    @Override
    public void addBoolean(int type, boolean value) {
        // true maps to 1 and false to 0, so false sorts before true in ascending order.
        nextValue =  (value ? 1 : 0);
    }

    @Override
    public void addInteger(int type, int value) {
        nextValue =  value;
    }
}
