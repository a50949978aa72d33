/*
 * Base type of the where-clause tree, whose nodes compute sets of join-field ordinals from a
 * searcher and its terms. get returns a clause's own set, while and and or fold that set into a
 * caller's set in place.
 */
package com.bradato.lucene.search.join.where;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.join.cardinality.OrdinalBits;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.util.ordinal.SearcherTerms;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public abstract class WhereClause {
	/**
	 * A subclass may return a simpler equivalent clause; by default the node is kept unchanged.
	 */
	public WhereClause optimize() {
		return this;
	}
	
	public abstract void traverse(Set<QueryFlags> flags, Set<String> tables);

	public void collectBoosts(List<BradatoQuery> dest) {
	}

	public abstract OrdinalBits get(BradatoSearcher searcher, SearcherTerms terms) throws IOException;

	public abstract void and(BradatoSearcher searcher, SearcherTerms terms, OrdinalBits bits) throws IOException;
	
	public abstract void or(BradatoSearcher searcher, SearcherTerms terms, OrdinalBits bits) throws IOException;

	public abstract String toString(String defaultField);
	
	public final String toString() {
		return toString("");
	}
}
