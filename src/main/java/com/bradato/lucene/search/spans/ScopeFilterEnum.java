/*
 * Keeps only the spans that lie inside a span of a filter enumeration in the same document and
 * that the ScopeFilterOp accepts. alignDoc leapfrogs the two enums to a shared document. nextSpan
 * walks both position lists forward and counts in scopeOrd how many filter spans were passed since
 * first(). That count picks a weight from posTable for positionScore, and the op's distance is
 * added to each frequency.
 */
package com.bradato.lucene.search.spans;

import com.bradato.lucene.search.relevancy.ScoreTable;

import java.io.IOException;

import org.apache.lucene.search.Explanation;

final class ScopeFilterEnum extends SpanEnum {
	private final SpanEnum spans;
	private final SpanEnum filter;
	private boolean more = true;
	private int scopeOrd = 0;
	private final ScoreTable posTable;
	private final ScopeFilterOp op;

	public ScopeFilterEnum(SpanEnum spans, SpanEnum filter, ScoreTable posTable) {
		this(ScopeFilterOp.CONTAINS, spans, filter, posTable);
	}
	public ScopeFilterEnum(ScopeFilterOp op, SpanEnum spans, SpanEnum filter, ScoreTable posTable) {
		this.op = op;
		this.spans = spans;
		this.filter = filter;
		this.posTable = posTable;
	}

	@Override
	public float positionScore(int base) {
		// The position score is taken at the filter span's start rather than at base.
		return spans.positionScore(filter.start) * posTable.score(scopeOrd);
	}

	@Override
	public void addFreq(float value, int distance) throws IOException {
		spans.addFreq(value, distance + op.distance(spans, filter));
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
		return spans.score();
	}

	@Override
	public Explanation explain() throws IOException {
		Explanation e = spans.explain();
		Explanation f = filter.explain();
		return Explanation.match(e.getValue(), f.getDescription() + ":" + e.getDescription());
	}
	
	@Override
	public void collect(OffsetCollector collector) throws IOException {
		spans.collect(collector);
	}
	
	@Override
	public int nextDocInternal() throws IOException {
		doc = spans.nextDocInternal();
		return alignDoc();
	}
	
	@Override
	public int advanceInternal(int target) throws IOException {
		doc = spans.advanceInternal(target);
		return alignDoc();
	}
	
	private int alignDoc() throws IOException {
		// Integer.MAX_VALUE marks exhaustion; otherwise whichever enum is behind advances to the
		// other's document until both match.
		while(doc != Integer.MAX_VALUE && spans.doc != filter.doc) {
			if (filter.doc < spans.doc) {
				doc = filter.advanceInternal(spans.doc);
			} else {
				doc = spans.advanceInternal(filter.doc);
			}
		}
		return doc;
	}

	@Override
	public boolean first() throws IOException {
		if (spans.first() && filter.first()) {
			more = true;
			scopeOrd = 0;
			return nextSpan();
		}
		return false;
	}

	@Override
	public boolean next() throws IOException {
		if (spans.next()) {
			return nextSpan();
		}
		return false;
	}

	private boolean nextSpan() throws IOException {
		// more stays false once either side runs out, so next() returns false until first() resets
		// it.
		while (more) {
			if (spans.start < filter.start) {
				more = spans.next();
			} else if (filter.end <= spans.start) {
				more = filter.next();
				++scopeOrd;
			} else if (spans.end <= filter.end) {
				if (op.accept(spans, filter)) {
					this.start = spans.start;
					this.end = spans.end;
					this.length = spans.length;
					
					return true;
				}
				
				more = spans.next();
			} else if (filter.start < spans.start) {
				more = filter.next();
				++scopeOrd;
			} else {
				more = spans.next();
			}
		}
		return false;
	}

}
