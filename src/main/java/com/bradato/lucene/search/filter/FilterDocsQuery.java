/*
 * Wraps a query so that, on a BradatoSearcher, its matching documents come from a per-segment
 * FilterDocs cache and each match scores the same constant value derived from the boost.
 * createWeight first looks the wrapped query up in the searcher's filter cache. On a miss it
 * builds a normalized weight and, unless that weight reports NO_CACHE, resolves it and asks the
 * searcher for the collected FilterDocs. FilterDocsWeight then serves each segment's scorer from
 * the cached document id list, while other searchers run the wrapped query unchanged.
 */
package com.bradato.lucene.search.filter;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.ConstantWeight;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.search.query.RefineQuery;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;

/**
 * Implements a filter cache query that lazily initializes a cached collection of document ids.
 * 
 *
 */
public class FilterDocsQuery extends RefineQuery {
	
	public FilterDocsQuery(BradatoQuery query, float boost) {
		super(query);
		setBoost(boost);
	}

	
	@Override
	public void extractTerms(final BradatoQuery.ScoreTermCollector collector)  throws IOException {
		// A zero boost means no scored terms are reported from the wrapped query.
		if (getBoost() != 0) {
			getSearchQuery().extractTerms(collector);
		}
	}

	@Override
	public BradatoWeight createWeight(final IndexSearcher searcher, final int flags) throws IOException {
		// Only an BradatoSearcher has a filter cache; any other searcher runs the wrapped query
		// directly.
		if(searcher instanceof BradatoSearcher) {
			return createWeight((BradatoSearcher) searcher, flags);
		}
		
		final BradatoQuery query = getSearchQuery();
		return query.createWeight(searcher, flags);
	}

	private BradatoWeight createWeight(final BradatoSearcher searcher, final int flags) throws IOException {
		final BradatoQuery query = getSearchQuery();		
		// A cached FilterDocs skips building and running the wrapped query's weight entirely.
		final FilterDocs cacheHit = searcher.getFilterCache(query);
		if(cacheHit != null) {
			return new FilterDocsWeight(cacheHit);
		}
												
		// A weight flagged NO_CACHE, such as PostFilterQuery's, is returned as is, so its
		// documents are computed on each search instead of being stored in the filter cache.
		final BradatoWeight filterWeight = searcher.createNormalizedWeight(query, false);
		if(QueryFlags.NO_CACHE.isSet(filterWeight.flags())) {
			return filterWeight;
		} else {
			filterWeight.resolve(searcher);
			return new FilterDocsWeight(searcher.getFilterDocs(query, filterWeight));
		}
	}
	
	

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(final Object other) {
		// Equality and hash defer to RefineQuery; the type check keeps a FilterDocsQuery distinct
		// from other refine queries wrapping the same query.
		return (other instanceof FilterDocsQuery && super.equals(other));
	}

	@Override
	public String toString(String defaultField) {
		return "FILTER(" + super.toString(defaultField) + ")";
	}
	
	@Override
	public FilterDocsQuery clone() {
		return (FilterDocsQuery) super.clone();
	}
	
	private final class FilterDocsWeight extends ConstantWeight {		
		private final FilterDocs docs;	
		
		public FilterDocsWeight(final FilterDocs docs) throws IOException {
			super(FilterDocsQuery.this, FilterDocsQuery.this.getBoost());
			this.docs = docs;
		}

		@Override
		public QueryExplain explain() {
			return null;
		}

		@Override
		public void resolve(BradatoSearcher searcher) throws IOException {
		}

		@Override
		public Scorer scorer(LeafReaderContext segment, Bits acceptDocs) throws IOException {
			// Each segment's scorer comes from the cached list at that segment's ordinal,
			// honouring acceptDocs and scoring every hit with the weight's constant value.
			return docs.bits(segment).scorer(acceptDocs, getValue());
		}

		@Override
		public Explanation explain(LeafReaderContext segment, Bits acceptDocs, int doc) throws IOException {
			final DocIdSetIterator iter = scorer(segment, acceptDocs);
			// A document is explained as a match only if the cached list's scorer lands exactly on
			// it.
			if(iter != null && iter.advance(doc) == doc) {
				return super.explain(segment, acceptDocs, doc);
			}
			return explainNoMatch(doc);
		}
	}
	
	


}
