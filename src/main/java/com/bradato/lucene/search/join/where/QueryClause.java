/*
 * Turns a query into the set of join-field ordinals held by the documents it matches. When the
 * access control context allows caching, get first looks for an OrdinalBits entry in the
 * searcher's clause cache under a key built from the field and the query. On a miss it runs the
 * query over every segment and gathers each matching document's ordinals through BitCollector. The
 * and and or methods both go through get, so they share a cached result.
 */
package com.bradato.lucene.search.join.where;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.cache.ClauseCache;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.acl.AccessControlContext;
import com.bradato.lucene.search.join.ClauseKey;
import com.bradato.lucene.search.join.cardinality.Cardinality;
import com.bradato.lucene.search.join.cardinality.OrdinalBits;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.util.ordinal.OrdinalCursor;
import com.bradato.lucene.util.ordinal.SearcherTerms;
import com.bradato.lucene.util.resources.MemoryTracker;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.BulkScorer;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Scorer;

public class QueryClause extends WhereClause {
	private static final String CLAUSE_NAME = "WHERE_CLAUSE_BITS";
	private static final int QUERY_FLAGS = 0;
	
	private final BradatoQuery query;

	public QueryClause(BradatoQuery query) {
		this.query = query;
	}

	@Override
	public void collectBoosts(List<BradatoQuery> dest) {
	}

	@Override
	public void traverse(Set<QueryFlags> flags, Set<String> tables) {
		query.traverse(flags, tables);
	}

	@Override
	public OrdinalBits get(BradatoSearcher searcher, SearcherTerms terms) throws IOException {
		AccessControlContext acl = searcher.getAccessControl();
		ClauseKey key = new ClauseKey(CLAUSE_NAME, terms.field(), terms.field(), query, false, 1);

		// check the cache
		if(acl.cacheable()) {
			Cardinality cacheHit = searcher.getClauseCache(key);
			// Only an OrdinalBits entry is reused; any other cached cardinality under this key
			// falls through to a fresh computation.
			if(cacheHit instanceof OrdinalBits)
				return (OrdinalBits) cacheHit;
		}

		// get the result from the index and cache it
		long startTime = System.nanoTime();
		MemoryTracker malloc = searcher.getMemoryTracker(true);
		try {
			OrdinalBits bits = new OrdinalBits(malloc, terms.maxOrd());
			BradatoQuery rewrite = query.rewrite(searcher.getIndexReader());
			BradatoWeight weight = rewrite.createWeight(searcher, false);
			weight.normalize(0, 1);
			weight.resolve(searcher);
			for(LeafReaderContext context : searcher.getIndexReader().getSegments()) {
				OrdinalCursor cursor = terms.cursor(context.ord);
				// A segment whose cursor has no values can contribute no ordinals, so it is not
				// scored.
				if(cursor.getValueCount() > 0) {
					// Scoring against the segment's live docs keeps deleted documents out of the
					// set.
					BulkScorer scorer = acl.bulkScorer(weight, context, context.reader().getLiveDocs());
					if(scorer != null) {
						scorer.score(new BitCollector(cursor, bits));
					}
				}
			}
			// Ordinal 0 marks no value and is cleared so it never counts as a match.
			bits.clear(0);
			
			if(acl.cacheable()) {
				long totalTime = LuceneUtils.nanosToMillis(System.nanoTime() - startTime);
				ClauseCache cacheHit = new ClauseCache(key, malloc, bits, totalTime);
				searcher.addClauseCache(key, cacheHit, true);
				// The cache entry now owns the memory tracker; setting it to null stops the
				// finally block from releasing memory that the cached bits still use.
				malloc = null;
			}

			return bits;
		} finally {
			if(malloc != null)
				malloc.release();
		}
	}

	private final static class BitCollector implements LeafCollector {
		private final OrdinalCursor cursor;
		private final OrdinalBits bits;

		public BitCollector(OrdinalCursor cursor, OrdinalBits bits) {
	        this.cursor = cursor;
	        this.bits = bits;
        }

        public void setScorer(Scorer scorer) {
        }

		@Override
        public void collect(int doc) throws IOException {
			// The cursor yields each ordinal of the document in turn and returns 0 when none
			// remain.
			for(int ord = cursor.seekDocument(doc); ord != 0; ord = cursor.nextOrd()) {
				bits.set(ord);
			}
        }
		
	}

	@Override
	public void and(BradatoSearcher searcher, SearcherTerms terms, OrdinalBits bits) throws IOException {
		bits.and(get(searcher, terms));
    }

	@Override
	public void or(BradatoSearcher searcher, SearcherTerms terms, OrdinalBits bits) throws IOException {
		bits.or(get(searcher, terms));
	}
	
	@Override
	public int hashCode() {
		return query.hashCode();
	}
	
	@Override
	public boolean equals(Object other) {
		if(other instanceof QueryClause)
			return query.equals(((QueryClause) other).query);
		return false;
	}
	
	@Override
	public String toString(String defaultField) {
		return query.toString(defaultField); 
	}
}
