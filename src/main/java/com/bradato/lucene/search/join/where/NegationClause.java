/*
 * Inverts a where clause over ordinal space: an ordinal matches exactly when the inner clause does
 * not match it. Instances come only from valueOf, which collapses double negation, and traverse
 * passes straight through to the inner clause.
 */
package com.bradato.lucene.search.join.where;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.join.cardinality.OrdinalBits;
import com.bradato.lucene.util.ordinal.SearcherTerms;

import java.io.IOException;
import java.util.Set;

public class NegationClause extends WhereClause {
	private final WhereClause clause;

	private NegationClause(WhereClause clause) {
	    this.clause = clause;
    }

	@Override
	public void traverse(Set<QueryFlags> flags, Set<String> tables) {
		clause.traverse(flags, tables);
	}

	@Override
	public OrdinalBits get(BradatoSearcher searcher, SearcherTerms terms) throws IOException {
		OrdinalBits clauseBits = clause.get(searcher, terms);
		OrdinalBits bits = new OrdinalBits(searcher.getResources(), clauseBits.capacity());
		bits.setNot(clauseBits);
		// The complement would set ordinal 0, which stands for no value, so it is cleared.
		bits.clear(0);
		return bits;
    }

	@Override
	public void and(BradatoSearcher searcher, SearcherTerms terms, OrdinalBits bits) throws IOException {
		// AND NOT applies the inner bits directly, avoiding the complement set that get would
		// allocate.
		bits.andNot(clause.get(searcher, terms));
    }

	@Override
	public void or(BradatoSearcher searcher, SearcherTerms terms, OrdinalBits bits) throws IOException {
		bits.or(get(searcher, terms));
    }

	@Override
	public String toString(String defaultField) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("NOT(");
		buffer.append(clause.toString(defaultField));
		buffer.append(')');
		return buffer.toString();
	}
	
	@Override
	public int hashCode() {
		return clause.hashCode();
	}
	
	@Override
	public boolean equals(Object other) {
		if(other instanceof NegationClause)
			return clause.equals(((NegationClause) other).clause);
		return false;
	}
	
	public static WhereClause valueOf(WhereClause clause) {
		// NOT(NOT x) returns x itself rather than nesting a second negation.
		if(clause instanceof NegationClause)
			return ((NegationClause) clause).clause;
		return new NegationClause(clause);
	}
}
