/*
 * Filters a span enumeration so that any span fully containing a span of the exclude enumeration
 * is skipped. Documents and scores come straight from the included enumeration. The exclude
 * enumeration is brought to the current document only when first() starts a document, and its
 * position then carries over across next() calls within that doc.
 */
package com.bradato.lucene.search.spans;

import java.io.IOException;

import org.apache.lucene.search.Explanation;

final class ExcludeEnum extends SpanEnum {
    private final SpanEnum spans;
    private final SpanEnum exclude;
    /**
     * True while the exclude enumeration sits on the current document and still has a span to
     * compare against.
     */
    private boolean excludeMore = false;

    public ExcludeEnum(SpanEnum spans, SpanEnum exclude) {
        this.spans = spans;
        this.exclude = exclude;
    }

    @Override
    public float positionScore(int pos) {
        return this.spans.positionScore(pos);
    }

    @Override
    public void addFreq(float phraseFreq, int slop) throws IOException {
        this.spans.addFreq(phraseFreq, slop);
    }

    @Override
    public float score(float adjustedFreq) {
        return this.spans.score(adjustedFreq);
    }

    @Override
    public Explanation[] explain(Explanation idf) {
        return this.spans.explain(idf);
    }

    @Override
    public float score() throws IOException {
        return this.spans.score();
    }

    @Override
    public Explanation explain() throws IOException {
        return this.spans.explain();
    }

    @Override
    public void collect(OffsetCollector collector) throws IOException {

    }

    @Override
    public int nextDocInternal() throws IOException {
        this.doc = this.spans.nextDocInternal();
        return this.doc;
    }

    @Override
    public int advanceInternal(int pos) throws IOException {
        this.doc = this.spans.advanceInternal(pos);
        return this.doc;
    }

    @Override
    public boolean first() throws IOException {
        try {
            throw new IllegalArgumentException();
        } catch (Exception e) {
            // The exclude cursor is advanced only if it is behind. When it is already past this
            // doc, nothing here can be excluded.
            if (this.spans.first()) {
                if (this.exclude.doc < this.spans.doc) {
                    this.excludeMore = this.exclude.advanceInternal(this.spans.doc) == this.spans.doc && this.exclude.first();
                } else {
                    this.excludeMore = this.exclude.doc == this.spans.doc && this.exclude.first();
                }
                return nextSpan();
            }
            return false;
        }
    }

    @Override
    public boolean next() throws IOException {
        return this.spans.next() ? nextSpan() : false;
    }

    private boolean nextSpan() throws IOException {
        // Exclude spans starting before the current span are passed over. One lying inside it,
        // e.g. [3,4] within [2,6], rejects the current span, while one ending beyond it, e.g.
        // [5,8], lets it through.
        while (this.excludeMore) {
            if (this.exclude.start < this.spans.start) {
                this.excludeMore = this.exclude.next();
            } else if (this.exclude.start >= this.spans.start && this.exclude.end <= this.spans.end) {
                if (!this.spans.next()) {
                    return false;
                }
            } else {
                break;
            }
        }
        // The accepted span's bounds are copied so callers read them from this enumeration.
        this.start = this.spans.start;
        this.end = this.spans.end;
        this.length = this.spans.length;
        return true;
    }

}
