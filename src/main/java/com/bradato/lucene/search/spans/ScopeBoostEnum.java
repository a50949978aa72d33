/*
 * Raises the score of each span that lies inside a span from a second boost enumeration in the
 * same document. Document and position iteration go to the wrapped spans and are copied into this
 * enum's fields. Before each score, explain or addFreq, alignBoost moves the boost enum forward to
 * the current document and position. The factor applied is 1 + boost.score() + completeness /
 * delta², where delta grows with how much wider the enclosing boost span is than the matched span.
 */
package com.bradato.lucene.search.spans;

import java.io.IOException;

import org.apache.lucene.search.Explanation;

final class ScopeBoostEnum extends SpanEnum {

	private final SpanEnum spans;
	private final SpanEnum boost;
	private final float completeness;
	private boolean needFirst = false;
	private boolean more = false;

	public ScopeBoostEnum(SpanEnum spans, SpanEnum boost, float completeness) {
		this.spans = spans;
		this.boost = boost;
		this.completeness = completeness;
	}

	@Override
	public float positionScore(int base) {
		return spans.positionScore(base);
	}

	@Override
	public void addFreq(float value, int distance) throws IOException {
		if (alignBoost()) {
			// delta is max(0, boost width minus span length) + 1, so a boost span 2..7 around a
			// span of length 3 gives delta 3, and completeness 1 adds 1/9.
			int delta = Math.max(0, boost.end - boost.start - spans.length) + 1;
			float score = boost.score() + completeness / (delta * delta);

			spans.addFreq(value + value * score, distance);
		} else {
			spans.addFreq(value, distance);
		}
	}

	@Override
	public float score(float norm) {
		return spans.score(norm);
	}

	@Override
	public Explanation[] explain(Explanation norm) {
		return spans.explain(norm);
	}

	@Override
	public float score() throws IOException {
		if (alignBoost()) {
			int delta = Math.max(0, boost.end - boost.start - spans.length) + 1;
			float score = boost.score() + completeness / (delta * delta);
			float s = spans.score();
			return s + s * score;
		} else {
			return spans.score();
		}
	}

	@Override
	public Explanation explain() throws IOException {
		if (alignBoost()) {
			Explanation base = spans.explain();
			Explanation e = boost.explain();

			int delta = Math.max(0, boost.end - boost.start - spans.length) + 1;
			Explanation c = Explanation.match(base.getValue() * completeness / (delta * delta), "completeness");
			Explanation b = Explanation.match(base.getValue() * e.getValue(), "scope boost");

			return Explanation.match(base.getValue() + c.getValue() + b.getValue(), e.getDescription() + ":" + base.getDescription() + ", sum of:", base, c, b);
		} else {
			return spans.explain();
		}
	}

	@Override
	public void collect(OffsetCollector collector) throws IOException {
		spans.collect(collector);
	}

	@Override
	public int nextDocInternal() throws IOException {
		doc = spans.nextDocInternal();
		return doc;
	}

	@Override
	public int advanceInternal(int target) throws IOException {
		doc = spans.advanceInternal(target);
		return doc;
	}

	@Override
	public boolean first() throws IOException {
		boolean result = spans.first();
		start = spans.start;
		end = spans.end;
		length = spans.length;
		return result;
	}

	@Override
	public boolean next() throws IOException {
		boolean result = spans.next();
		start = spans.start;
		end = spans.end;
		length = spans.length;
		return result;
	}

	/**
	 * Returns true only when the current boost span encloses the current span. Boost spans only
	 * move forward, so this relies on spans arriving in start order within a document; needFirst
	 * makes first() run once per newly reached document.
	 */
	private boolean alignBoost() throws IOException {
		if (boost.doc < spans.doc) {
			boost.advanceInternal(spans.doc);
			needFirst = true;
		}

		if (boost.doc == spans.doc) {
			if (needFirst) {
				more = boost.first();
				needFirst = false;
			}

			while(more) {
				// The boost span starts later, so it is kept for later spans.
				if (spans.start < boost.start) {
					return false;
				} else if (boost.end <= spans.start) {
					more = boost.next();
				} else if (spans.end <= boost.end) {
					return true;
				} else if (boost.start >= spans.start) {
					return false;
				} else {
					more = boost.next();
				}
			}
		}
		return false;
	}
}
