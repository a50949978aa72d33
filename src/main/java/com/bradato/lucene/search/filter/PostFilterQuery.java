/*
 * Wraps a query with a FieldExpression that is tested against each document the wrapped query
 * matches, dropping documents for which it is false. createWeight splits the filter into
 * constraints. A false constant constraint turns the whole query into a non-matching one, and with
 * no remaining constraints the wrapped query's weight is used alone. Otherwise PostFilterWeight
 * links the combined constraint argument to a shared FieldFilter. PostFilterScorer then passes
 * each candidate document to the builder's field consumer, flushes the argument's sink and reads
 * the filter's verdict. The weight reports NO_CACHE, and traversal adds MULTI_SEGMENT.
 */
package com.bradato.lucene.search.filter;

import com.bradato.lucene.document.CacheMode;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldFilter;
import com.bradato.lucene.document.FieldProducer;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.join.JoinFieldUtils;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.NonMatchingQuery;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.search.query.RefineQuery;
import com.bradato.lucene.search.query.RefineWeight;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.Flushable;
import com.bradato.lucene.util.Flushables;
import com.bradato.sdk.search.fields.ClauseContext;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.util.ObjectUtils;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;

/**
 * Implements a post filter query.
 * 
 *
 */
public class PostFilterQuery extends RefineQuery {
	
	private final FieldExpression filter;
	
	public PostFilterQuery(BradatoQuery query, FieldExpression filter) {
		super(query);
		this.filter = filter;
	}
	
	/**
	 * Get the field expression filter associated with this query.
	 * @return a field expression.
	 */
	public FieldExpression getFilter() {
		return filter;
	}

	@Override
	public void extractTerms(final BradatoQuery.ScoreTermCollector collector)  throws IOException {
		if (getBoost() != 0) {
			getSearchQuery().extractTerms(collector);
		}
	}
		
	@Override
	public final void traverse(Set<QueryFlags> flags, Set<String> tables) {
		super.traverse(flags, tables);
		flags.add(QueryFlags.MULTI_SEGMENT);
	}

	/**
	 * Produce a query that merges the current filter with a new filter. 
	 * @param query
	 * @param filter
	 * @return a valid filter query.
	 */
	public static PostFilterQuery valueOf(final BradatoQuery query, final FieldExpression filter) {
		// Wrapping an existing PostFilterQuery reuses its inner query and joins the old and new
		// filters into one conjunction, so valueOf(valueOf(q, a), b) yields a single post filter
		// over q with a AND b.
		if(query instanceof PostFilterQuery) {
			final PostFilterQuery base = (PostFilterQuery) query;
			return new PostFilterQuery(base.getSearchQuery(), JoinFieldUtils.toConjunction(base.filter, filter));
		} else {
			return new PostFilterQuery(query, filter);
		}
	}
	
	@Override
	public final BradatoWeight createWeight(final IndexSearcher searcher, final int flags) throws IOException {		
		final DocumentBuilder builder = BradatoSearcher.valueOf(searcher).getDocumentBuilder(CacheMode.FIELD);
		
		final List<FieldExpression> constraints = JoinFieldUtils.getConstraints(new ClauseContext(filter, ".root"));
		
		final FieldExpression constantField = JoinFieldUtils.getConstantConstraint(constraints);
		if(constantField != null) {
			final ConstantValue constantArg = builder.newConstant(constantField);
			// A constant that evaluates to false can never be satisfied, so nothing is scored. A
			// true constant with no other constraints leaves only the wrapped query.
			if(!constantArg.logicalValue()) {
				return NonMatchingQuery.getInstance().createWeight(searcher, flags);
			} else if(constraints.size() == 0) {
				return super.createWeight(searcher, flags);
			}
		}
			
		// Any remaining constraints are combined into one argument evaluated per document; a true
		// constant alongside other constraints also reaches this point.
		if(constraints.size() > 0) {
			final FieldArgument arg = builder.newArgument(JoinFieldUtils.toConjunction(constraints));
			return new PostFilterWeight(super.createWeight(searcher, flags), builder, arg);
		} else {
			return super.createWeight(searcher, flags);
		}
	}

	@Override
	public boolean equals(final Object other) {
		if(other instanceof PostFilterQuery && super.equals(other)) {
			final PostFilterQuery o = (PostFilterQuery) other;
			// Two post filters are equal only if both their wrapped queries and their filters are
			// equal, and hashCode mixes in the filter to stay consistent with that.
			return ObjectUtils.equals(filter, o.filter);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ ObjectUtils.hashCode(filter);
	}
	
	@Override
	public PostFilterQuery clone() {
		return (PostFilterQuery) super.clone();
	}

	@Override
	public String toString(String defaultField) {
		return "POSTFILTER(" + super.toString(defaultField) + ", " + filter + ")";
	}



	private class PostFilterWeight extends RefineWeight {
		
		/**
		 * rowFilter is shared by every scorer this weight creates; it holds the verdict for the
		 * latest document and supplies the lookup and match counts used by explain().
		 */
		private final FieldFilter rowFilter = new FieldFilter();
		private final Flushable sink;
		private final FieldReceiver dest;
		private final FieldProducer src;

		public PostFilterWeight(BradatoWeight weight, DocumentBuilder builder, FieldArgument arg) throws IOException {
			super(PostFilterQuery.this, weight);
			// The argument is parented to rowFilter at index 0, and its sink is resolved once here
			// so every scorer can flush it for each document.
			arg.setParent(rowFilter, 0);
			this.sink = Flushables.resolve(arg.getSink());
 			this.src = builder.getFieldProducer();
			this.dest = builder.getFieldReceiver();
		}
		
		
		@Override
		public int flags() {
			// NO_CACHE stops FilterDocsQuery from storing this weight's documents, because matches
			// are decided per document during the search.
			return super.flags() | QueryFlags.NO_CACHE.flag();
		}


		@Override
		public QueryExplain explain() {
			final int lookups = rowFilter.lookups();
			// No explanation is given until at least one document has been checked; the counts
			// then show how many of the looked-up documents passed.
			if(lookups != 0) {
				final QueryExplain explain = new QueryExplain();
				explain.add("filter", filter.toString());
				explain.add("filter-docs", rowFilter.matches());
				explain.add("total-docs", lookups);
				explain.add("query", weight.explain());			
				return explain;
			} else {
				return null;
			}
		}

		@Override
		public void resolve(BradatoSearcher searcher) throws IOException {
			weight.resolve(searcher);
		}

		@Override
		public Scorer scorer(LeafReaderContext context, Bits acceptDocs) throws IOException {
			final Scorer scorer = weight.scorer(context, acceptDocs);
			if(scorer != null) {
				// When the builder has both a producer and a receiver, a per-segment consumer is
				// resolved so that each candidate document is handed to it before the filter is
				// read. Otherwise candidates are tested without a consumer.
				if(src != null && dest != null) {
					return new PostFilterScorer(this, scorer, src.resolve(context, dest, 0));
				} else {
					return new PostFilterScorer(this, scorer, null);
				}			
			}			
			return null;
		}

		@Override
		public Explanation explain(LeafReaderContext context, Bits acceptDocs, int doc) throws IOException {
			final Scorer scorer = scorer(context, acceptDocs);
			if(scorer != null && scorer.advance(doc) == doc) {
				return weight.explain(context, acceptDocs, doc);
			} else {
				return explainNoMatch(doc);
			}
		}
	}
	
	private static final class PostFilterScorer extends Scorer {

		private final Scorer scorer;
		private final FieldFilter filter;
		private final Flushable sink;
		private final DocConsumer consumer;

		private int currentDoc = -1;


		public PostFilterScorer(PostFilterWeight weight, Scorer scorer, DocConsumer consumer) {
			super(weight);
			this.scorer = scorer;
			this.consumer = consumer;
			this.filter = weight.rowFilter;
			this.sink = weight.sink;
		}

		@Override
		public long cost() {
			return scorer.cost();
		}

		@Override
		public int docID() {
			return currentDoc;
		}

		@Override
		public int freq() throws IOException {
			return scorer.freq();
		}

		@Override
		public float score() throws IOException {
			return scorer.score();
		}

		/**
		 * The order matters: the document goes to the consumer first, then the sink is flushed to
		 * evaluate the argument, and only then does accept() report the result for this document.
		 */
		private boolean match(final int doc) throws IOException {
			if(consumer != null) {
				consumer.addDoc(doc);				
			}
			sink.flush();
			return filter.accept();
		}

		@Override
		public int advance(int target) throws IOException {
			currentDoc = scorer.advance(target);

			// advance may land on a rejected document, so the scan continues with nextDoc until it
			// finds a match or reaches Integer.MAX_VALUE, Lucene's NO_MORE_DOCS.
			while(currentDoc != Integer.MAX_VALUE && !match(currentDoc)) {
				currentDoc = scorer.nextDoc();
			}

			return currentDoc;
		}

		@Override
		public int nextDoc() throws IOException {
			do {
				currentDoc = scorer.nextDoc();
			} while(currentDoc != Integer.MAX_VALUE && !match(currentDoc));
			return currentDoc;
		}	
	}
}
