package com.bradato.lucene.search.join;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.search.Scorer;

/**
 * A document filter which also collects scores as documents are added.
 */
abstract class ClauseFilter {
	
	private static final ClauseFilter[] EMPTY = new ClauseFilter[0];
	
	/**
	 * Return the score of all the documents that have been set. 
	 */
	public abstract float score();

	/**
	 * Add a doc. Return true if the doc is accepted.
	 */
	public abstract boolean add(int doc) throws IOException;
	
	/**
	 * Combine this filter with the base scorer.
	 */
	public Scorer scorer(Scorer base) {
		// A null base scorer means the segment has no matches, so no combined scorer is built.
		return base != null ? new ClauseFilterScorer(base, this) : null;
	}
	
	public static ClauseFilter[] toArray(List<ClauseFilter> value) {
		// A null list gives the shared empty array.
		return value != null ? value.toArray(EMPTY) : EMPTY;
	}
}
