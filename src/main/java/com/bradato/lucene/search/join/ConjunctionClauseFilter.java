/*
 * Combines two clause filters so that a doc passes only when both accept it, and sums their
 * scores.
 */
package com.bradato.lucene.search.join;

import java.io.IOException;

/**
 * A filter that accepts a document only if both wrapped filters accept it.
 */
final class ConjunctionClauseFilter extends ClauseFilter {
	
	private final ClauseFilter a;
	
	private final ClauseFilter b;
	
	private ConjunctionClauseFilter(ClauseFilter a, ClauseFilter b) {
		this.a = a;
		this.b = b;
	}

	@Override
	public float score() {
		return this.a.score() + this.b.score();
	}

	@Override
	public boolean add(int docId) throws IOException {
		// Short-circuits: when a rejects a doc, b.add is never called, so b does not record that
		// doc.
		return this.a.add(docId) && this.b.add(docId);
	}

	public static ClauseFilter valueOf(ClauseFilter a, ClauseFilter b) {
		// A null side is dropped, and if both are null the result is null.
		if(a == null) {
			return b;
		} else if(b == null) {
			return a;
		} else {
			return new ConjunctionClauseFilter(a, b);
		}
	}
}
