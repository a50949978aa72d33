/*
 * Collects the clauses of an OR query and builds the final query from them. Non-matching clauses
 * are dropped, but those marked not indexed are counted. When the minimum is 1, zone queries are
 * unioned into one zone filter and real-time-field queries are gathered in a nested builder with a
 * combined boost. Negations are gathered into one conjunction, and zero-boost multi-term queries
 * are merged into one. `getQuery` appends these merged clauses and then returns either a
 * non-matching query, the single clause, or a `DisjunctionQuery`.
 */
package com.bradato.lucene.search.bool;

import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.NonMatchingQuery;
import com.bradato.lucene.search.rtf.RealTimeFieldQuery;
import com.bradato.lucene.search.spans.MultiTermQuery;
import com.bradato.lucene.search.zone.ZoneFilter;
import com.bradato.lucene.search.zone.ZoneQuery;
import com.bradato.sdk.search.query.BooleanOrQuery;

import java.util.ArrayList;
import java.util.List;

public final class DisjunctionBuilder extends BooleanQueryBuilder {
	
	/**
	 * The number of clauses that must match, read from the "minimum" parameter with a default of
	 * 1.
	 */
	private final int minimum;
	private final BooleanScoreMode scoreMode;
	private final List<BradatoQuery> clauses;

	private int notIndexed = 0;
	private ZoneFilter zoneFilter = null;
	private DisjunctionBuilder rtfClauses = null;
	private ConjunctionBuilder notClauses = null;
	private float rtfBoost = 0f;
	private MultiTermQuery multiTermQuery = null;
	
	public DisjunctionBuilder(BooleanOrQuery query) {
		this.clauses = new ArrayList<>(query.size());
		this.minimum = query.getParameter("minimum", 1);
		this.scoreMode = BooleanScoreMode.valueOf(query);
	}
	
	/**
	 * Fixes the minimum at 1 and the mode at SUM; `addRealTime` uses this for the nested real-time
	 * builder.
	 */
	public DisjunctionBuilder(int capacity) {
		this.clauses = new ArrayList<>(capacity);
		this.minimum = 1;
		this.scoreMode = BooleanScoreMode.SUM;
	}

	/** {@inheritDoc} */
	@Override
	public void add(BradatoQuery query) {
		if (query instanceof NonMatchingQuery) {
			if (((NonMatchingQuery) query).isNotIndexed()) {
				notIndexed++;
			}
		} else if (minimum == 1) { 
			if (query instanceof ZoneQuery) {
				zoneFilter = ((ZoneQuery) query).getZoneFilter().union(zoneFilter);
			} else if (query instanceof RealTimeFieldQuery) {
				addRealTime((RealTimeFieldQuery) query);
			} else if (query instanceof NegationQuery) {
				NegationQuery q = (NegationQuery) query;
				notClauses = notClauses == null ? new ConjunctionBuilder() : notClauses;
				notClauses.add(q.getSearchQuery());
			} else if (query instanceof MultiTermQuery) {
				MultiTermQuery q = (MultiTermQuery) query;
				// Only zero-boost multi-term queries are merged, and the merged query is also
				// given a zero boost. Boosted ones stay as separate clauses.
				if (q.getBoost() == 0f) {
					if (multiTermQuery == null) {
						multiTermQuery = new MultiTermQuery();
						multiTermQuery.setBoost(0f);
					}
					multiTermQuery.add(q);
				} else {
					clauses.add(query);	
				}
			} else {
				clauses.add(query);	
			}
		} else {
			clauses.add(query);
		}
	}
	
	private void addRealTime(RealTimeFieldQuery query) {
		if (rtfClauses == null) rtfClauses = new DisjunctionBuilder(5);
		rtfClauses.add(query.getQuery());
		// For example, boosts of 1.5 and 2 give 3.5 under SUM and 2 under any other mode.
		if (scoreMode == BooleanScoreMode.SUM) {
			rtfBoost += query.getBoost();
		} else {
			rtfBoost = Math.max(rtfBoost, query.getBoost());
		}
	}

	/** {@inheritDoc} */
	@Override
	public BradatoQuery getQuery() {
	  // This appends to `clauses`, so it must be called only once; a second call would add the
	  // merged clauses again.
	  if (zoneFilter!=null && zoneFilter.size()>0) clauses.add(new ZoneQuery(zoneFilter));
	  if (multiTermQuery != null) clauses.add(multiTermQuery);
	  if (rtfClauses!=null) {
	  	RealTimeFieldQuery rtf = new RealTimeFieldQuery(rtfClauses.getQuery());
	  	rtf.setBoost(rtfBoost);
	    clauses.add(rtf);
	  }
	  if (notClauses != null) {
	  	clauses.add(new NegationQuery(notClauses.getQuery()));
	  }
		// For example, with a minimum of 2, one clause and one not-indexed clause, 1 + 1 reaches
		// the minimum, so the not-indexed form is returned. With no not-indexed clauses, the plain
		// non-matching instance is returned.
		if (clauses.size() < minimum) {
			if (clauses.size() + notIndexed < minimum) {
				return NonMatchingQuery.getInstance();	
			} else {
				return NonMatchingQuery.getNotIndexed(); // non-indexed fields might change the results!
			}
		} else if (clauses.size() == 1) {
			return clauses.get(0);
		} else {
			// Not-indexed clauses lower the required count, but never below 1; a minimum of 3 with
			// 1 not indexed requires 2.
			return new DisjunctionQuery(clauses, scoreMode, Math.max(minimum-notIndexed, 1));
		}
	}

}
