/*
 * Evaluates a relational join over a root query: the constructor builds every clause, lets each
 * one wrap the root query, chains their primary-key dispatchers and splits them into inner and
 * outer arrays. resolve() runs once, in a fixed order: clause queries, a dispatch pass over root
 * docs when a dispatcher exists, session sync, clause flush, a second sync if asked, sorting, and
 * an optional pass that materializes the matching root docs. scorer() either serves those
 * materialized docs per segment or builds the segment's root doc set by combining clause scorers
 * and filters, honouring minimumOuter for outer clauses.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.Collector;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.session.Session;
import com.bradato.sdk.search.query.JoinMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.BulkScorer;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.SearchUtils;
import org.apache.lucene.util.Bits;

final class GenericWeight extends JoinWeight {
	private static final TableSizeComparator TABLE_SIZE_COMPARE = new TableSizeComparator();
	private TermDispatcher dispatcher;
	/**
	 * Materialized matching root docs, filled by ParentCollector when any clause pre-filters; once
	 * set, scorer() reads only from it.
	 */
	private RootDocs docs = null;
	/**
	 * Root docs recorded by OuterDispatcher during the dispatch pass; used as the base set when
	 * there is no inner scorer, and as the domain for turning outer filters into scorers.
	 */
	private RootDocs outerDocs = null;
	/**
	 * scorer() calls resolve() for each segment, so this flag keeps the passes from running again.
	 */
	private boolean needResolve = true;
	private long syncNanos = 0L;
	private long searchNanos = 0L;
	
	public GenericWeight(BradatoSearcher searcher, RelationalQuery query, int flags) throws IOException {
		super(searcher, query, flags);
		BradatoQuery root = rootQuery;
		int innerIndex = 0;
		int outerIndex = 0;
		int mapReduceInner = 0;
		int mapReduceOuter = 0;
		for (int clauseId = 0; clauseId < clauses.length; ++clauseId) {
			ClauseQuery clauseInfo = clauseInfos[clauseId];
			Clause clause = clauseInfo.getClause(searcher, clauseId, clauseFlags);
			// Each clause may wrap the root query, so the final weight is built from the last
			// wrapper.
			root = clause.filter(root);
			// A null dispatcher after the loop selects the plain root-query path in rootDocs.
			dispatcher = TermDispatcherChain.valueOf(dispatcher, clause.getPrimaryKey());
			clauses[clauseId] = clause;
			if (clauseInfo.mode == JoinMode.INNER) {
				innerClauses[innerIndex] = clause;
				innerIndex += 1;
				if (clause.getClauseMode() == Clause.ClauseMode.SCORER) {
					++mapReduceInner;
				}
			} else {
				outerClauses[outerIndex] = clause;
				outerIndex += 1;
				if (clause.getClauseMode() == Clause.ClauseMode.SCORER) {
					++mapReduceOuter;
				}
			}
		}
		// && binds tighter than ||. Outer docs are recorded either with no outer minimum, no inner
		// scorer and at least one outer scorer, since applyOuter then has no inner scorer to start
		// from, or with an outer minimum and some outer clause that is not a scorer, so its filter
		// can become a scorer over outerDocs. Example: minimumOuter 1 with two outer scorers
		// records nothing, while one scorer plus one filter does.
		if (this.dispatcher != null && 
				(this.minimumOuter == 0 && mapReduceInner == 0 && mapReduceOuter != 0 ||
				 this.minimumOuter != 0 && mapReduceOuter != outerClauses.length)) {
			if (QueryFlags.ROOT_SCORE.isSet(clauseFlags)) {
				this.outerDocs = searcher.register(new RootDocsWriter(searcher));
			} else {
				this.outerDocs = new RootDocsList(searcher);
			}
			// Wraps the dispatcher so each dispatched root doc is recorded before being forwarded.
			dispatcher = new OuterDispatcher(dispatcher, outerDocs);
		}
		weight = root.createWeight(searcher, flags);
	}
	
	@Override
	public void resolve(BradatoSearcher searcher) throws IOException {
		if (needResolve) {
			Session session = searcher.getSession();
			weight.resolve(searcher);
			boolean syncRequired = false;
			// A clause asking for a post-resolve sync, or a dispatch pass, forces a session sync
			// before any clause flushes its table.
			for (Clause clause : clauses) {
				clause.resolve(searcher);
				syncRequired = syncRequired || clause.isSyncPostResolve();
			}
			if (this.dispatcher != null) {
				// searchNanos measures only the dispatch pass.
				long startNanos = System.nanoTime();
				searcher.search(this.weight, dispatcher);
				this.searchNanos += System.nanoTime() - startNanos;
				syncRequired = true;
			}
			if (syncRequired && session != null) {
				session.sync();
			}
			boolean requireScore = false;
			boolean preFilter = false;
			boolean syncPostFlush = false;
			// Flags are read after flush because isPreFilter depends on what flush created.
			for (Clause clause : clauses) {
				clause.flush(searcher);
				syncPostFlush = syncPostFlush || clause.isSyncPostFlush();
				preFilter = preFilter || clause.isPreFilter();
				requireScore = requireScore || clause.isScoreRequired();
			}
			if (syncPostFlush && session != null) {
				// syncNanos covers only this second sync.
				long startNanos = System.nanoTime();
				session.sync();
				this.syncNanos += System.nanoTime() - startNanos;
			}
			// Ascending cost means rootDocs and applyFilter visit the clause with the fewest rows
			// first.
			if (this.innerClauses.length > 1) {
				Arrays.sort(innerClauses, TABLE_SIZE_COMPARE);
			}
			// Pre-filtering clauses need a full pass over root docs so their filters record child
			// docs or matching parents; a score-keeping writer is used when any clause requires
			// scores.
			if (preFilter) {
				if (requireScore) {
					this.docs = searcher.register(new RootDocsWriter(searcher));
				} else {
					this.docs = new RootDocsList(searcher);
				}
				search(searcher, new ParentCollector());
			}
			this.needResolve = false;
		}
	}
	
	@Override
	public QueryExplain explain() {
		QueryExplain explain = new QueryExplain();
		explain.add("name", "join");
		explain.addTimeNanos("search-time", this.searchNanos);
		explain.addTimeNanos("sync-time", this.syncNanos);
		explain.add("query", this.weight.explain());
		if (this.docs != null) {
			explain.add("root-docs", this.docs.explain());
		}
		if (this.outerDocs != null) {
			explain.add("outer-docs", this.outerDocs.explain());
		}
		QueryExplain[] clauseExplain = new QueryExplain[this.clauses.length];
		for (int i = 0; i < this.clauses.length; ++i) {
			clauseExplain[i] = this.clauses[i].explain();
		}
		explain.add("clauses", clauseExplain);
		return explain;
	}
	
	private final class ParentCollector extends Collector {
		private int docBase = 0;
		
		@Override
		public void setSegment(LeafReaderContext context) throws IOException {
			docBase = context.docBase;
		}

		@Override
		public void collect(int docId) throws IOException {
			// Records the global doc id with its score; the third value is 0 here.
			docs.add(docBase + docId, scorer.score(), 0f);
		}
	}
	
	private void search(BradatoSearcher searcher, Collector collector) throws IOException {
		CoreReader reader = searcher.getIndexReader();
		for (int segmentId = 0; segmentId < reader.size(); ++segmentId) {
			LeafReaderContext segment = reader.getSegment(segmentId);
			// Live docs are applied per segment, and segments whose bulk scorer is null are
			// skipped.
			BulkScorer scorer = SearchUtils.bulkScorer(rootDocs(segment, reader.getLiveDocs(segmentId)));
			if (scorer != null) {
				collector.setSegment(segment);
				scorer.score(collector);
			}
		}
	}

	@Override
	public Scorer scorer(LeafReaderContext segment, Bits acceptDocs) throws IOException {
		resolve(searcher);
		// Once resolved, materialized docs by segment ordinal take precedence over recomputing the
		// root set.
		return docs != null ? docs.scorer(segment.ord) : rootDocs(segment, acceptDocs);
	}
	
	private Scorer rootDocs(LeafReaderContext segment, Bits acceptDocs) throws IOException {
		// A null scorer or filter from any inner clause means no root doc in this segment can
		// match, so the whole segment is empty.
		if (this.dispatcher != null) {
			ClauseFilter resultFilter = null;
			List<RootDocsScorer> inner = new ArrayList<>(innerClauses.length);
			for (Clause clause : innerClauses) {
				if (clause.getClauseMode() == Clause.ClauseMode.SCORER) {
					RootDocsScorer innerScorer = clause.scorer(segment);
					if (innerScorer == null) {
						return null;
					}
					inner.add(innerScorer);
				} else {
					ClauseFilter innerFilter = clause.filter(segment);
					if (innerFilter == null) {
						return null;
					}
					resultFilter = ConjunctionClauseFilter.valueOf(resultFilter, innerFilter);
				}
			}
			if (this.minimumOuter == 0) {
				return applyOuter(segment, inner, resultFilter);
			} else {
				return applyMinimumOuter(segment, inner, resultFilter);
			}
		} else {
			// Without dispatch, the root query's hits are narrowed by the clause filters.
			Scorer scorer = weight.scorer(segment, acceptDocs);
			if (scorer != null) {
				ClauseFilter filter = applyFilter(segment);
				if (filter != null) {
					return filter.scorer(scorer);
				}
			}
			return null;
		}
	}
	
	/**
	 * All inner FILTER clauses must pass, and a null one empties the segment. TrueClauseFilter is
	 * returned instead of null so that a root scorer without filters is still returned.
	 */
	private ClauseFilter applyFilter(LeafReaderContext context) throws IOException {
		ClauseFilter filter = null;
		for (Clause clause : innerClauses) {
			if (clause.getClauseMode() == Clause.ClauseMode.FILTER) {
				ClauseFilter innerFilter = clause.filter(context);
				if (innerFilter == null) {
					return null;
				}
				filter = ConjunctionClauseFilter.valueOf(filter, innerFilter);
			}
		}
		if (this.minimumOuter == 0) {
			for (Clause clause : outerClauses) {
				if (clause.isForceFilter()) {
					filter = ConjunctionClauseFilter.valueOf(filter, OuterClauseFilter.valueOf(clause.filter(context)));
				}
			}
			return filter != null ? filter : TrueClauseFilter.getInstance();
		} else {
			List<ClauseFilter> outer = new ArrayList<>(outerClauses.length);
			for (Clause clause : outerClauses) {
				if (clause.getClauseMode() == Clause.ClauseMode.FILTER) {
					ClauseFilter outerFilter = clause.filter(context);
					// A null outer filter only drops that clause from the candidates, since outer
					// clauses need only reach minimumOuter.
					if (outerFilter != null) {
						outer.add(outerFilter);
					}
				}
			}
			return OuterMinimumFilter.valueOf(filter, outer, this.minimumOuter);
		}
	}
	
	private Scorer applyOuter(LeafReaderContext segment, 
			List<RootDocsScorer> inner, ClauseFilter resultFilter) throws IOException {
		// Base set: the conjunction of inner scorers, or every recorded root doc when there are
		// none.
		RootDocsScorer resultScorer = rootDocs(segment, inner);
		if (resultScorer == null) {
			return null;
		}
		for (Clause clause : outerClauses) {
			if (clause.getClauseMode() == Clause.ClauseMode.SCORER) {
				// Outer scorers only boost matching roots; forced outer filters are wrapped with
				// OuterClauseFilter.
				resultScorer = RootDocsBoost.valueOf(resultScorer, clause.scorer(segment));
			} else if (clause.isForceFilter()) {
				resultFilter = ConjunctionClauseFilter.valueOf(resultFilter, OuterClauseFilter.valueOf(clause.filter(segment)));
			}
		}
		return resultFilter != null ? resultFilter.scorer(resultScorer) : resultScorer;
	}
	
	private Scorer applyMinimumOuter(LeafReaderContext segment, 
			List<RootDocsScorer> inner, ClauseFilter resultFilter) throws IOException {
		List<RootDocsScorer> outerScorers = new ArrayList<>(outerClauses.length);
		List<ClauseFilter> outerFilters = new ArrayList<>(outerClauses.length);
		for (Clause clause : outerClauses) {
			if (clause.getClauseMode() == Clause.ClauseMode.SCORER) {
				RootDocsScorer scorer = clause.scorer(segment);
				if (scorer != null) {
					outerScorers.add(scorer);
				}
			} else {
				ClauseFilter outerFilter = clause.filter(segment);
				if (outerFilter != null) {
					outerFilters.add(outerFilter);
				}
			}
		}
		// Example with minimumOuter 2: one scorer and one filter give 2, so both become required;
		// a single available clause gives 1 and the segment is empty; three filters with no scorer
		// use OuterMinimumFilter; otherwise at least 2 of the outer scorers must match.
		final int outerCount = outerScorers.size() + outerFilters.size();
		if (outerCount < this.minimumOuter) {
			return null;
		}
		if (outerCount == this.minimumOuter) {
			// conjunct outer scorers and filters.
			inner.addAll(outerScorers);
			for (ClauseFilter outerFilter : outerFilters) {
				resultFilter = ConjunctionClauseFilter.valueOf(resultFilter, outerFilter);
			}
			return resultFilter != null ? resultFilter.scorer(rootDocs(segment, inner)) : rootDocs(segment, inner);
		}
		if (outerScorers.size() == 0) {
			// filter only case, apply filter to required root docs.
			resultFilter = OuterMinimumFilter.valueOf(resultFilter, outerFilters, this.minimumOuter);
			return resultFilter != null ? resultFilter.scorer(rootDocs(segment, inner)) : null;
		}
		// disjunct outer scorers
		for (ClauseFilter outerFilter : outerFilters) {
			// Filters become scorers over outerDocs, which the constructor records whenever an
			// outer clause under a minimum is not a scorer.
			outerScorers.add(new RootDocsFilter(this.outerDocs.scorer(segment.ord), outerFilter));
		}
		inner.add(new RootDocsDisjunction(outerScorers, this.minimumOuter));
		return RootDocsConjunction.valueOf(inner, resultFilter);
	}
	
	private RootDocsScorer rootDocs(LeafReaderContext segment, List<RootDocsScorer> scorers) throws IOException {
		// An empty list falls back to every root doc recorded during dispatch.
		if (scorers.size() == 0) {
			return this.outerDocs.scorer(segment.ord);
		}
		return RootDocsConjunction.valueOf(scorers);
	}

	@Override
	protected boolean match(LeafReaderContext segment, int doc) throws IOException {
		// Builds a fresh root set on each call and advances it to doc; the match holds only when
		// doc itself is present.
		Scorer scorer = rootDocs(segment, (Bits) null);
		return scorer != null && scorer.advance(doc) == doc;
	}
	
	private static final class TableSizeComparator implements Comparator<Clause> {
		@Override
		public int compare(Clause a, Clause b) {
			// Ascending cost, so smaller tables sort first.
			return a.cost() - b.cost();
		}
	}
	
	private static final class OuterDispatcher extends TermDispatcher {
		private final TermDispatcher base;
		private final RootDocs docs;
		private int docBase;
		
		public OuterDispatcher(TermDispatcher base, RootDocs docs) throws IOException {
			super();
			this.base = base;
			this.docs = docs;
		}

		@Override
		public void setSegment(LeafReaderContext segment) throws IOException {
			this.docBase = segment.docBase;
			base.setSegment(segment);
		}

		@Override
		public void dispatch(int doc, float score) throws IOException {
			// Records the global doc id, then forwards the segment-local id to the base
			// dispatcher.
			docs.add(docBase + doc, score, 0f);
			base.dispatch(doc, score);
		}
	}

}
