/*
 * Sorts by a string field expression, keeping one String per slot. Evaluation resets nextValue to
 * the SortMode default, feeds the doc to a segment builder and flushes the expression, whose
 * addString callback replaces nextValue. compareTop stores the doc in nextDoc so that set for the
 * same document copies the cached string instead of re-evaluating; compareRandom and encode reset
 * nextDoc to -1. Comparisons go through the base class's null-aware Comparable helper.
 */
package com.bradato.lucene.search.sort;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldArgument;

import java.io.IOException;

/**
 * Computes a sort ordering based on a string field expression.
 */
public final class StringFieldComparator extends FieldComparator {
    private final String defaultValue;
    private final String[] values;
    private String nextValue;
    private String top;

    public StringFieldComparator(final DocumentBuilder context, final FieldArgument arg,
                               final SortInfo sort, SortMode order) throws IOException {
        super(context, arg, order.ascending);
        // May be null in modes where nulls come first; the compare helper treats null as smallest.
        this.defaultValue = order.stringValue();
        this.values = sort.objectSlots(String.class);
    }

    @Override
    public final int compare(final int slot1, final int slot2) {
        return compare(values[slot1], values[slot2]);
    }

    @Override
    public final int compareRandom(final int segmentId, final int segmentOffset, final int doc) throws IOException {
        this.nextDoc = -1;
        this.nextValue = defaultValue;

        this.segments[segmentId].addDoc(doc);
        this.expression.flush();
        // String compareTo orders by UTF-16 code units, not by locale.
        return compare(top, this.nextValue);
    }

    @Override
    public final int compareTop(final int doc) throws IOException {
        this.nextDoc = doc;
        this.nextValue = defaultValue;

        this.context.addScore(this.scorer);
        // The score is pushed before the doc, as in set; compareRandom and encode push none.
        this.current.addDoc(doc);
        this.expression.flush();
        return compare(top, this.nextValue);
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
        // Returns the raw string, possibly null, unlike the numeric comparators, which encode
        // their values.
        return values[slot];
    }

    @Override
    public String encode(int segmentId, int segmentOffset, int doc) throws IOException {
        this.nextDoc = -1;
        this.nextValue = defaultValue;

        this.segments[segmentId].addDoc(doc);
        this.expression.flush();
        return this.nextValue;
    }

    @Override
        public void addString(int type, CharSequence value) {
            // The CharSequence is converted to a String so the slot holds a String.
            nextValue =  value.toString();
        }
}
