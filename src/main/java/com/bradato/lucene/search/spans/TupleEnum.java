/*
 * Matches two span enumerations where the second starts exactly where the first ends, and reports
 * the result as one span from a's start to b's end. Documents are aligned by leapfrogging: the
 * enums take turns as head and tail, advancing until both reach the same document. Within a
 * document, first() and next() step whichever enum is behind until a's end equals b's start.
 * Scores, frequencies, explanations and offsets from the two enums are summed or concatenated.
 */
package com.bradato.lucene.search.spans;

import java.io.IOException;

import org.apache.lucene.search.Explanation;

/**
 * A {@link SpanEnum} matching two spans where the second directly follows the first.
 */
public final class TupleEnum extends SpanEnum {

    /**
     * a and b keep their order for the adjacency check, while head and tail are swapped during
     * document alignment; tmp is only scratch space for that swap.
     */
    private final SpanEnum a;
    private final SpanEnum b;
    private SpanEnum head;
    private SpanEnum tail;
    private SpanEnum tmp;

    public TupleEnum(final SpanEnum a, final SpanEnum b) throws IOException {
        this.a = a;
        this.b = b;
        head = a;
        tail = b;
    }

    @Override
    public float positionScore(final int base) {
        return this.a.positionScore(base) + this.b.positionScore(base);
    }

    @Override
    public void addFreq(final float value, final int distance) throws IOException {
        a.addFreq(value, distance);
        b.addFreq(value, distance);
    }

    @Override
    public float score(final float norm) {
        return a.score(norm) + b.score(norm);
    }

    @Override
    public Explanation[] explain(final Explanation norm) {
        return TermUtils.concat(a.explain(norm), b.explain(norm));
    }

    @Override
    public float score() throws IOException {
        return a.score() + b.score();
    }

    @Override
    public Explanation explain() throws IOException {
        final StringBuilder buffer = new StringBuilder();
        buffer.append('"');
        final float score = addExplain(buffer, "");
        buffer.append('"');
        return Explanation.match(score, buffer.toString());
    }

    private float addExplain(final StringBuilder buffer, final String prefix) throws IOException {
        // Nested tuples are flattened: ((x, y), z) becomes the description "x y z", and its value
        // is the sum of the three leaf explanations.
        return addExplain(buffer, prefix, a) + addExplain(buffer, " ", b);
    }

    private static float addExplain(final StringBuilder buffer, final String prefix, final SpanEnum s) throws IOException {
        if (s instanceof TupleEnum) {
            return ((TupleEnum) s).addExplain(buffer, prefix);
        }
        final Explanation e = s.explain();
        buffer.append(prefix).append(e.getDescription());
        return e.getValue();
    }

    @Override
    public void collect(final OffsetCollector collector) throws IOException {
        a.collect(collector);
        b.collect(collector);
    }

    @Override
    public int nextDocInternal() throws IOException {
        // Integer.MAX_VALUE marks exhaustion. For example, tail lands on doc 5 while head is at 3;
        // head advances to 7 and the roles swap; the new head, still at 5, advances to 7. The loop
        // ends once head has caught up with doc.
        doc = tail.nextDocInternal();
        while (doc != Integer.MAX_VALUE && head.doc < doc) {
            doc = head.advanceInternal(doc);
            tmp = head; head = tail; tail = tmp;
        }
        return doc;
    }

    @Override
    public int advanceInternal(final int target) throws IOException {
        doc = tail.advanceInternal(target);
        while (doc != Integer.MAX_VALUE && head.doc < doc) {
            doc = head.advanceInternal(doc);
            tmp = head; head = tail; tail = tmp;
        }
        return doc;
    }

    @Override
    public boolean first() throws IOException {
        boolean hasNext = a.first() && b.first();
        // Advances whichever side is behind. For example, if a ends at 3 and b starts at 5, a
        // moves on; if a ends at 6, b moves on. Either returning false ends the search.
        while (hasNext && a.end != b.start) {
            hasNext = a.end < b.start ? a.next() : b.next();
        }
        if (hasNext) {
            start = a.start;
            end = b.end;
            length = a.length + b.length;
            return true;
        }
        return false;
    }

    @Override
    public boolean next() throws IOException {
        // b is advanced first so the current pair is never returned twice; a moves only while it
        // ends before b starts.
        if (b.next()) {
            while (a.end != b.start) {
                final boolean hasNext = a.end < b.start ? a.next() : b.next();
                if (!hasNext) {
                    return false;
                }
            }
            start = a.start;
            end = b.end;
            length = a.length + b.length;
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "(" + a + ", " + b + ")";
    }
}
