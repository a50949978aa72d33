/*
 * Runs a join clause's query, stores each hit's fields as a row in a temporary table, and then
 * tests root documents against those rows. resolve() searches with a local collector, or with a
 * broadcasting collector when a session exists; rows for other ports arrive through startChildRow
 * and endRow. flush() must follow once all rows are written: it seals the table and chooses how
 * child documents are exposed, either from a disk-backed writer or from a constant view over the
 * table. filter() then builds one ClauseFilter per root segment, which feeds the root doc and each
 * row into the clause constraint and counts the rows that pass.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.document.CacheMode;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldFilter;
import com.bradato.lucene.document.FieldProducer;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.document.NullFieldProducer;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.Collector;
import com.bradato.lucene.search.QueryLimits;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.table.TableWriter;
import com.bradato.lucene.table.TempTable;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.Flushable;
import com.bradato.lucene.util.Flushables;
import com.bradato.lucene.util.NullDocConsumer;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.util.FixedBitSet;

final class GenericClause extends RemoteClause {
	/**
	 * Null until flush(); getFilter returns no filter while it is null, so filters only exist
	 * after flush.
	 */
	private TempTable tempTable = null;
	private final DocumentBuilder fields;
	private final FieldArgument onClause;
	private final FieldFilter fieldFilter = new FieldFilter();
	private final FieldProducer producer;
	private final FieldReceiver receiver;
	private final Flushable fieldSink;
	private final TableWriter tableWriter;
	
	/**
	 * Created by flush() only when child docs are required and the table has fields;
	 * ChildCollector fills it during the root pass, and resolveChildDocs reads from it.
	 */
	protected ChildDocsWriter children = null;
	/**
	 * One bit per global root doc id, sized to maxDoc; allocated only for an outer clause whose
	 * table has no fields, and set by ConstantOuterFilter for each root doc that passes.
	 */
	private FixedBitSet matchingParents = null;
	
	public GenericClause(BradatoSearcher searcher, ClauseQuery clause, int clauseId, int flags) throws IOException {
		super(searcher, clause, clauseId, flags);
		this.fields = searcher.getDocumentBuilder(CacheMode.FIELD);
		this.fields.addTableAlias(".clause", clause.name);
		this.onClause = this.fields.newArgument(clause.getConstraint());
		// producer supplies this table's field values per segment during collection, while
		// receiver (next) is where temp-table rows replay their fields during filtering.
		this.producer = NullFieldProducer.valueOf(this.fields.getFieldProducer(this.tableId));
		this.receiver = this.fields.getFieldReceiver(this.tableId);
		// Routes the constraint's result into fieldFilter, so that after fieldSink is flushed,
		// fieldFilter.accept() tells whether the current root doc and row satisfy it.
		this.onClause.setParent(this.fieldFilter, 0);
		this.fieldSink = Flushables.resolve(this.onClause.getSink());
		// The writer keeps one child slot per port; local hits use localPort, and other ports
		// arrive through startChildRow.
		this.tableWriter = searcher.register(new TableWriter(searcher.getResources(), searcher.getTempDirectory(), this.portCount, QueryLimits.getTempTableBufferSize(searcher)));
	}
	
	@Override
	public ClauseMode getClauseMode() {
		return ClauseMode.FILTER;
	}
	
	@Override
	public int cost() {
		return tableWriter.rows();
	}
	
	@Override
	public boolean isSyncPostResolve() {
		return true;
	}
	
	@Override
	public boolean isPreFilter() {
		return children != null || matchingParents != null;
	}
	
	@Override
	public boolean isForceFilter() {
		return true;
	}
	
	@Override
	protected ChildDocs resolveChildDocs() throws IOException {
		if (children != null) {
			return children.documents();
		}
		return constantChildDocs;
	}
	
	private ChildDocs constantChildDocs = null;

	@Override
	public void resolve(BradatoSearcher searcher) throws IOException {
		weight.resolve(searcher);
		if (session == null) {
			searcher.search(weight, acl, new LocalCollector());
		} else {
			searcher.search(weight, acl, new SessionCollector());
		}
	}
	
	@Override
	public QueryExplain explain() {
		QueryExplain explain = clause.explain();
		if (children != null) {
			explain.add("child-docs", children.explain());
		}
		explain.add("query", weight.explain());
		return explain;
	}
	
	@Override
	public void flush(BradatoSearcher searcher) throws IOException {
		// Sealing the table here is why every row must already be written, including rows
		// delivered per port.
		tempTable = tableWriter.flush();
		// Without fields the constraint can only depend on the root doc, so an outer clause just
		// remembers which parents passed.
		if (tableWriter.fieldCount() == 0 && !required) {
			// outer join with no fields.
			matchingParents = searcher.getResources().newBitSet(searcher.getIndexReader().maxDoc());
		}
		if (requireChildDocs) {
			// With no fields every parent sees the same rows, so a constant view replaces a
			// per-parent writer: inner clauses expose all rows to every parent, outer ones only to
			// parents marked in matchingParents.
			if (tableWriter.fieldCount() == 0) {
				if (required) {
					constantChildDocs = new InnerChildDocs();
				} else {
					constantChildDocs = new OuterChildDocs();
				}
			} else {
				// Build a disk table from local resources.
				children = searcher.register(new ChildDocsWriter(searcher.getResources(), searcher.getTempDirectory(), QueryLimits.getChildDocsBufferSize(searcher), QueryLimits.getChildDocsSkipInterval(searcher)));
			}
		}
	}
	
	private final class LocalCollector extends Collector {
		private LeafReaderContext currentSegment;
		private DocConsumer consumer = null;

		@Override
		public void setSegment(LeafReaderContext context) throws IOException {
			currentSegment = context;
			consumer = NullDocConsumer.resolve(producer.resolve(context, tableWriter.getReceiver(localPort), tableId));
		}

		@Override
		public void collect(int docId) throws IOException {
			// Start, field stream and flush must stay in this order: addDoc pushes the hit's
			// fields into the row opened by startChild, and flushChild closes it. The row is keyed
			// by the global doc id, docBase plus the segment-local id.
			tableWriter.startChild(localPort, currentSegment.docBase + docId, scorer.score());
			consumer.addDoc(docId);
			tableWriter.flushChild(localPort);
		}
	}
	
	private final class SessionCollector extends Collector {
		private LeafReaderContext currentSegment;
		private final FieldReceiver receiver;
		private DocConsumer consumer = null;
		
		public SessionCollector() {
			// Shadows the outer receiver: collection writes through the session's broadcast
			// wrapper around the local port's receiver, while filters use the outer one.
			this.receiver = session.broadcastReceiver(tableWriter.getReceiver(localPort));
		}

		@Override
		public void setSegment(LeafReaderContext segment) throws IOException {
			currentSegment = segment;
			consumer = NullDocConsumer.resolve(producer.resolve(segment, receiver, tableId));
		}

		@Override
		public void collect(int docId) throws IOException {
			// Same start, fields and end bracketing as LocalCollector, addressed to receiverId
			// through the session.
			session.broadcastDocStart(receiverId, currentSegment.docBase + docId, scorer.score());
			consumer.addDoc(docId);
			session.broadcastDocEnd(receiverId);
		}
	}

	@Override
	public FieldReceiver startChildRow(int port, int doc, float score) throws IOException {
		return tableWriter.startChild(port, doc, score);
	}

	@Override
	public void endRow(int port) throws IOException {
		tableWriter.flushChild(port);
		
	}
	
	private ClauseFilter getFilter(LeafReaderContext segment) throws IOException {
		// Null means no root doc in this segment can match; GenericWeight treats a null inner
		// filter as an empty segment.
		if (tableWriter.rows() <= 0 || tempTable == null) {
			// return an empty query.
			return null;
		}
		DocConsumer consumer = NullDocConsumer.resolve(fields.resolve(segment));
		// With no fields no row is replayed, and the constraint can pass only if the table has
		// more than minimum rows. Example: minimum 0 and 1 row builds a constant filter, while
		// minimum 1 and 1 row returns null.
		if (tableWriter.fieldCount() == 0) {
			if (tableWriter.rows() > minimum) {
				if (required) {
					return new ConstantInnerFilter(consumer);
				} else {
					return new ConstantOuterFilter(consumer, segment.docBase);
				}
			}
			return null;
		}
		if (children != null) {
			return new ChildCollector(consumer, segment.docBase);
		} else {
			// ScoreCollector must visit every row to sum the scores, while ShortCircuitFilter
			// stops at the first row that exceeds minimum.
			if (scoreRootQuery && scoreChildQuery) {
				return new ScoreCollector(consumer);
			}
			return new ShortCircuitFilter(consumer);
		}
	}

	@Override
	public ClauseFilter filter(LeafReaderContext segment) throws IOException {
		ClauseFilter filter = getFilter(segment);
		// A null filter stays null and is never wrapped.
		if (filter != null && outerConstraint != null) {
			return outerConstraint.apply(segment, filter);
		}
		return filter;
	}

	public final class ChildCollector extends ClauseFilter {
		private final DocConsumer consumer;
		private final int docBase;
		private float score;

		public ChildCollector(DocConsumer consumer, int docBase) {
			this.consumer = consumer;
			this.docBase = docBase;
		}

		@Override
		public float score() {
			return score;
		}

		@Override
		public boolean add(int docId) throws IOException {
			int count = 0;
			// Both the root doc's fields and the row's fields are pushed before the sink is
			// flushed, so the constraint sees the pair. Each accepted pair is recorded as global
			// root doc, port and child doc, and its row score is summed. Example: minimum 1 with 2
			// accepted rows returns true, and score is the sum of both.
			score = 0;
			for (boolean hasNext = tempTable.reset(); hasNext; hasNext = tempTable.next()) {
				consumer.addDoc(docId);
				tempTable.addFields(receiver);
				fieldSink.flush();
				if (fieldFilter.accept()) {
					++count;
					score += tempTable.score();
					children.add(docBase + docId, tempTable.port(), tempTable.doc());
				}
			}
			return count > minimum;
		}
	}
	
	public class ConstantInnerFilter extends ClauseFilter {
		private final DocConsumer consumer;
		private final float score;
		
		public ConstantInnerFilter(DocConsumer consumer) {
			this.consumer = consumer;
			// Every root doc that passes gets the table's total score.
			this.score = tableWriter.totalScore();
		}

		@Override
		public final float score() {
			return score;
		}

		@Override
		public boolean add(int docId) throws IOException {
			// No row fields are pushed, so the constraint sees only the root doc.
			consumer.addDoc(docId);
			fieldSink.flush();
			return fieldFilter.accept();
		}
	}
	
	public final class ConstantOuterFilter extends ConstantInnerFilter {
		private final int docBase;
		
		public ConstantOuterFilter(DocConsumer consumer, int docBase) {
			super(consumer);
			this.docBase = docBase;
		}

		@Override
		public boolean add(int docId) throws IOException {
			if (super.add(docId)) {
				// Marks the parent so OuterChildDocs exposes the rows for it.
				matchingParents.set(docBase + docId);
				return true;
			}
			return false;
		}
	}
	
	public final class ScoreCollector extends ClauseFilter {
		private final DocConsumer consumer;
		private float score;
		
		public ScoreCollector(DocConsumer consumer) {
			this.consumer = consumer;
		}

		@Override
		public float score() {
			return score;
		}

		@Override
		public boolean add(int docId) throws IOException {
			int count = 0;
			// Score resets for each root doc and sums over every accepted row, without recording
			// child docs.
			score = 0;
			for (boolean hasNext = tempTable.reset(); hasNext; hasNext = tempTable.next()) {
				consumer.addDoc(docId);
				tempTable.addFields(receiver);
				fieldSink.flush();
				if (fieldFilter.accept()) {
					++count;
					score += tempTable.score();
				}
			}
			return count > minimum;
		}
	}
	
	public final class ShortCircuitFilter extends ClauseFilter {
		private final DocConsumer consumer;

		public ShortCircuitFilter(DocConsumer consumer) {
			this.consumer = consumer;
		}

		@Override
		public float score() {
			return 0;
		}

		@Override
		public boolean add(int docId) throws IOException {
			int count = 0;
			for (boolean hasNext = tempTable.reset(); hasNext; hasNext = tempTable.next()) {
				consumer.addDoc(docId);
				tempTable.addFields(receiver);
				fieldSink.flush();
				if (fieldFilter.accept()) {
					++count;
					// Example: minimum 2 returns true on the third accepted row and skips the
					// rest.
					if (count > minimum) {
						return true;
					}
				}
			}
			return false;
		}
	}
	
	private class InnerChildDocs extends ChildDocs {
		@Override
		public final int port() {
			return tempTable.port();
		}

		@Override
		public final int doc() {
			return tempTable.doc();
		}

		@Override
		public boolean seek(int doc) throws IOException {
			// Already at the correct doc, just reset.
			return tempTable.reset();
		}

		@Override
		public final boolean next() throws IOException {
			return tempTable.next();
		}
	}
	
	private final class OuterChildDocs extends InnerChildDocs {
		private OuterChildDocs() {
			super();
		}

		@Override
		public boolean seek(int doc) throws IOException {
			// Parents not marked by ConstantOuterFilter get no child rows.
			return matchingParents.get(doc) && tempTable.reset();
		}
	}
}
