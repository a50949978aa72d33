/*
 * Wraps a Lucene scorer so that each document it yields must also be accepted by a ClauseFilter,
 * and the filter's accumulated score is added to the base score.
 */
package com.bradato.lucene.search.join;

import java.io.IOException;

import org.apache.lucene.search.Scorer;

/**
 * A simple scorer that combines a base scorer with a {@link ClauseFilter}.
 */
final class ClauseFilterScorer extends Scorer {
	
	private final Scorer scorer;
	
	private final ClauseFilter filter;
	
	public ClauseFilterScorer(Scorer scorer, ClauseFilter filter) {
		super(null);
		this.scorer = scorer;
		this.filter = filter;
	}

	@Override
	public int docID() {
		return this.scorer.docID();
	}

	@Override
	public long cost() {
		return this.scorer.cost();
	}

	@Override
	public int freq() throws IOException {
		return this.scorer.freq();
	}

	@Override
	public float score() throws IOException {
		return this.scorer.score() + this.filter.score();
	}

	@Override
	public int nextDoc() throws IOException {
		return doNext(this.scorer.nextDoc());
	}

	@Override
	public int advance(int target) throws IOException {
		return doNext(this.scorer.advance(target));
	}
	
	/**
	 * Moves through the base scorer until the filter accepts a document or Integer.MAX_VALUE
	 * (Lucene's NO_MORE_DOCS) is reached. Each candidate is passed to add, so the filter sees
	 * every document the base scorer produces.
	 */
	private int doNext(int doc) throws IOException {
		while(doc < Integer.MAX_VALUE) {
			if(this.filter.add(doc)) {
				return doc;
			}
			doc = this.scorer.nextDoc();
		}
		return doc;
	}
}
