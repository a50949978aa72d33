package com.bradato.lucene.util.ordinal;

/**
 * Join Key holds the primary and foreign searcher terms for a join
 * between two fields.
 */
public final class JoinKey {
	private final SearcherTerms primary;
	private final SearcherTerms	foreign;
	
	/**
	 * Self-join: both sides share one terms instance.
	 */
	public JoinKey(SearcherTerms primary) {
		this(primary,primary);
	}
	
	public JoinKey(SearcherTerms primary, SearcherTerms foreign) {
		this.primary = primary;
		this.foreign = foreign;
	}
	
	public int maxOrd() {
		return primary.maxOrd();
	}
	
	public SearcherTerms getPrimaryKey() {
		return primary;
	}
	
	public SearcherTerms getForeignKey() {
		return foreign;
	}
	
	/**
	 * Compares by reference; a self-join is its own inverse.
	 */
	public JoinKey inverse() {
		return (primary != foreign)?
				new JoinKey(foreign, primary) :
				this;
	}
}
