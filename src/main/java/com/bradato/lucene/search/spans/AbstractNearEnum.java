/*
 * Base for enumerations over a near clause's sub-spans. It sums the scores and concatenates the
 * explanations of the first count entries of the spans array, starting from the cached first
 * element.
 */
package com.bradato.lucene.search.spans;

import org.apache.lucene.search.Explanation;

/**
 * Abstract implementation of a span near clause enumeration.
 */
public abstract class AbstractNearEnum extends SpanEnum {
    protected final SpanEnum[] spans;
    protected final int count;
    protected final SpanEnum firstSpan;

    /**
     * spans[0] is read at once, so an empty array throws here. count must not exceed spans.length,
     * because score and explain index up to count - 1.
     */
    public AbstractNearEnum(SpanEnum[] spans, int count) {
        this.spans = spans;
        this.count = count;
        this.firstSpan = spans[0];
    }

    @Override
    public final float score(float norm) {
        float score = firstSpan.score(norm);
        for(int i = 1; i < count; i++) {
            score += spans[i].score(norm);
        }
        return score;
    }

    @Override
    public final Explanation[] explain(Explanation norm) {
        Explanation[] e = firstSpan.explain(norm);
        for(int i = 1; i < count; i++) {
            e = TermUtils.concat(e, spans[i].explain(norm));
        }
        return e;
    }
}
