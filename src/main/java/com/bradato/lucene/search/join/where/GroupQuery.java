/*
 * Expands the matches of a wrapped query to whole groups: a document also matches when it shares a
 * value of the join field with any matching document. GroupWeight.resolve runs the wrapped weight
 * once over all segments with a GroupCollector. The collector records the matched field ordinals
 * in one bit set shared across segments, and records matched documents that have no ordinal in a
 * per-segment bit set. GroupScorer then walks each segment and accepts a document if it was
 * recorded itself or any of its ordinals is set. resolve must run before scorer, because scorer
 * reads the per-segment array that resolve creates.
 */
package com.bradato.lucene.search.join.where;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.Collector;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.acl.AccessControlContext;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.search.query.RefineQuery;
import com.bradato.lucene.search.query.RefineWeight;
import com.bradato.lucene.util.ordinal.OrdinalCursor;
import com.bradato.lucene.util.ordinal.SearcherTerms;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.FixedBitSet;

public class GroupQuery extends RefineQuery {
	private String field;

	public GroupQuery(BradatoQuery query, String field) {
		super(query);
		this.field = field;
	}

	/**
	 * Contributes no scoring terms; GroupScorer scores every document as zero.
	 */
	@Override
	public void extractTerms(BradatoQuery.ScoreTermCollector collector) throws IOException {
	}

	@Override
	public void traverse(Set<QueryFlags> flags, Set<String> tables) {
		super.traverse(flags, tables);
		// Grouping needs the matches from every segment before any scorer runs, so the
		// multi-segment flag is added on top of the wrapped query's flags.
		flags.add(QueryFlags.MULTI_SEGMENT);
	}

	@Override
	public BradatoWeight createWeight(IndexSearcher searcher, int flags) throws IOException {
		return new GroupWeight(BradatoSearcher.valueOf(searcher), super.createWeight(searcher, flags));
	}

	@Override
	public String toString(String defaultField) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("GROUP(").append(super.toString(defaultField));
		buffer.append(", on=").append(field);
		buffer.append(')');
		return buffer.toString();
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ field.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof GroupQuery && super.equals(o)) {
			GroupQuery other = (GroupQuery) o;
			return field.equals(other.field);
		}
		return false;
	}

	@Override
	public GroupQuery clone() {
		return (GroupQuery) super.clone();
	}

	private final class GroupWeight extends RefineWeight {
		private final SearcherTerms terms;
		/**
		 * Ordinals of the join field seen on any matched document; ordinal 0 means no value, so
		 * the set is sized terms.size() + 1 to hold ordinals 1 through size.
		 */
		private FixedBitSet ords;
		/**
		 * Indexed by segment ord: matched documents that carry no join-field ordinal. An entry
		 * stays null when its segment had no such document.
		 */
		private FixedBitSet[] docs;
		private final AccessControlContext acl;

		public GroupWeight(BradatoSearcher searcher, BradatoWeight weight) throws IOException {
			super(GroupQuery.this, weight);
			this.acl = searcher.getAccessControl();
			this.terms = searcher.getJoinCache(field);
		}

		@Override
		public int flags() {
			return weight.flags();
		}

		@Override
		public QueryExplain explain() {
			return weight.explain();
		}

		@Override
		public void resolve(BradatoSearcher searcher) throws IOException {
			// The null check makes the wrapped search run once per weight; later calls reuse the
			// collected sets.
			if(ords == null) {
				weight.resolve(searcher);
				ords = searcher.getResources().newBitSet(terms.size() + 1);
				docs = new FixedBitSet[searcher.getIndexReader().size()];
				searcher.search(weight, acl, new GroupCollector(terms, ords, docs));
			}
		}

		@Override
		public Scorer scorer(LeafReaderContext context, Bits acceptDocs) throws IOException {
			// docs[context.ord] may be null, which the scorer treats as no directly matched
			// documents in that segment.
			return new GroupScorer(terms.cursor(context.ord), ords, docs[context.ord], acceptDocs, context.reader().maxDoc());
		}

		@Override
		public Explanation explain(LeafReaderContext context, Bits acceptDocs, int doc) throws IOException {
			return weight.explain(context, acceptDocs, doc);
		}
	}

	private static class GroupScorer extends Scorer {
		private final OrdinalCursor cursor;
		private final FixedBitSet ords;
		private final FixedBitSet docs;
		private final Bits acceptDocs;
		private final int maxDoc;
		private int doc = -1;

		public GroupScorer(OrdinalCursor cursor, FixedBitSet ords, FixedBitSet docs, Bits acceptDocs, int maxDoc) {
			super(null);
			this.cursor = cursor;
			this.ords = ords;
			this.docs = docs;
			this.acceptDocs = acceptDocs;
			this.maxDoc = maxDoc;
		}

		@Override
		public long cost() {
			return 0;
		}

		@Override
		public int docID() {
			return doc;
		}

		@Override
		public float score() {
			return 0;
		}

		@Override
		public int freq() {
			return 1;
		}

		@Override
		public int nextDoc() {
			// Scans forward one document at a time. A document matches when it is accepted and
			// either was matched directly without a value or has at least one ordinal in ords.
			// Example: if matched doc 3 has ordinal 7, every accepted doc whose ordinals include 7
			// is returned.
			for(++doc; doc < maxDoc; ++doc) {
				if(acceptDocs == null || acceptDocs.get(doc)) {
					if(docs != null && docs.get(doc))
						return doc;
		
					for(int ord = cursor.seekDocument(doc); ord != 0; ord = cursor.nextOrd()) {
						if(ords.get(ord))
							return doc;
					}
				}
			}
			// Running past maxDoc yields Integer.MAX_VALUE, Lucene's end-of-iteration marker.
			return doc = Integer.MAX_VALUE;
		}

		@Override
		public int advance(int target) {
			// Starting one before target lets nextDoc test target itself.
			this.doc = target - 1;
			return nextDoc();
		}
	}

	private static class GroupCollector extends Collector {
		private final SearcherTerms terms;
		private final FixedBitSet ords;
		private final FixedBitSet[] docs;
		private OrdinalCursor cursor;
		private int maxDoc;
		private int segmentId;

		public GroupCollector(SearcherTerms terms, FixedBitSet ords, FixedBitSet[] docs) {
	        this.terms = terms;
	        this.ords = ords;
	        this.docs = docs;
        }

		@Override
		public void setSegment(LeafReaderContext segment) throws IOException {
			segmentId = segment.ord;
			maxDoc = segment.reader().maxDoc();
			cursor = terms.cursor(segmentId);
		}

		@Override
		public void collect(int doc) {
			// Ordinal 0 from seekDocument means the document has no value, so the document itself
			// is remembered instead of a group; the segment's bit set is created lazily at maxDoc
			// size.
			int ord = cursor.seekDocument(doc);
			if(ord == 0) {
				if(docs[segmentId] == null)
					docs[segmentId] = new FixedBitSet(maxDoc);
				docs[segmentId].set(doc);
				return;
			}
			// Otherwise every ordinal of the document is added until the cursor returns 0.
			do {
				ords.set(ord);
				ord = cursor.nextOrd();
				if(ord == 0)
					break;
			} while(true);
		}
	}
}
