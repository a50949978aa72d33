/*
 * Runs a parent/child join by hashing each join term to a port. Terms hashed to this node go
 * straight into a JoinTermsWriter's roots or children. Other terms are sent through the session
 * and come back in through startParentRow, startChildRow or handleNumericTerm. After flush merges
 * the writer, sendMatch is called with a term iterator. For each parent doc of the current key, it
 * counts and scores that key's children. It then records the match locally or streams it to the
 * parent's port.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryLimits;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.util.HashUtils;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.util.BytesRef;

/**
 * Parent/Child MapReduce Join.
 *
 */
final class JoinTermsClause extends MapReduceClause {

	private final JoinTermsWriter writer;
	private QueryExplain writerExplain= null;

	/**
	 * Constructor.
	 */
	public JoinTermsClause(final BradatoSearcher searcher,
						   final ClauseQuery clause,
						   final int clauseId,
						   final int flags) throws IOException {
		super(searcher, clause, clauseId, flags);
		this.writer= new JoinTermsWriter(searcher.getResources(), searcher.getTempDirectory(),
										 keyType.type, QueryLimits.getJoinBufferSize(searcher));
		searcher.register(this.writer);
	}

	@Override
	public boolean isSyncPostFlush() {return true;}

	@Override
	public void flush(final BradatoSearcher searcher) throws IOException {
		try {
			// Merging runs before close, and the explain is taken while the writer is still open;
			// the finally block closes the writer even if merge throws.
			this.writer.merge(this);
			this.writerExplain= this.writer.explain();
		} finally {
			this.writer.close();
		}
	}

	@Override
	public QueryExplain explain() {
		final QueryExplain explain= this.clause.explain();
		explain.addTimeNanos("search-time", this.searchNanos);
		explain.add("keys", this.writerExplain);
		explain.add("root-docs", this.docs.explain());
		if (this.children != null) {
			explain.add("child-docs", this.children.explain());
		}
		explain.add("query", this.weight.explain());
		return explain;
	}

	@Override
	public FieldReceiver startParentRow(final BytesRef term, final int port,
										final int doc, final float score) throws IOException {
		// Returns null because only the term, port, doc and score are kept; no field values are
		// collected for the row.
		this.writer.roots.addTerm(term, port, doc, score);
		return null;
	}

	@Override
	public FieldReceiver startChildRow(final BytesRef term, final int port,
									   final int doc, final float score) throws IOException {
		this.writer.children.addTerm(term, port, doc, score);
		return null;
	}

	@Override
	public void handleNumericTerm(final boolean parent, final long term, final int port,
								  final int doc, final float score) throws IOException {
		if (parent) {
			this.writer.roots.addTerm(term, port, doc, score);
		} else {
			this.writer.children.addTerm(term, port, doc, score);
		}
	}

	@Override
	public TermConsumer getTermConsumer(final LeafReaderContext segment, final boolean parent) {
		return new DocDispatcher(segment.docBase, parent);
	}

	private final class DocDispatcher extends TermConsumer {

		private final int docBase;
		private final boolean parent;
		private final JoinTermsWriter.Docs terms;

		public DocDispatcher(final int docBase, final boolean parent) {
			this.docBase= docBase;
			this.parent= parent;
			// The parent flag is fixed per segment, so every term this consumer sees goes to the
			// same side of the join.
			this.terms= parent ? JoinTermsClause.this.writer.roots : JoinTermsClause.this.writer.children;
		}

		@Override
		public void addIntTerm(final int term, final int docId, final float score) throws IOException {
			// The port is chosen by hashing the term over portCount, so equal terms from any node
			// meet on one port. The parent flag sent along lets the receiving side file the term
			// under roots or children.
			final int dport= HashUtils.hash(term, JoinTermsClause.this.portCount);
			if (dport == JoinTermsClause.this.localPort) {
				// Adding docBase turns the segment-relative docId into a searcher-wide doc id.
				this.terms.addTerm(term, dport, this.docBase + docId, score);
			} else {
				JoinTermsClause.this.session.sendIntTerm(dport, JoinTermsClause.this.receiverId, term, this.parent,
														 this.docBase + docId, score);
			}
		}

		@Override
		public void addLongTerm(final long term, final int docId, final float score) throws IOException {
			final int dport= HashUtils.hash(term, JoinTermsClause.this.portCount);
			if (dport == JoinTermsClause.this.localPort) {
				this.terms.addTerm(term, dport, this.docBase + docId, score);
			} else {
				JoinTermsClause.this.session.sendLongTerm(dport, JoinTermsClause.this.receiverId, term, this.parent,
														  this.docBase + docId, score);
			}
		}

		@Override
		public void addTerm(final BytesRef term, final int docId, final float score) throws IOException {
			final int dport= HashUtils.hash(term, JoinTermsClause.this.portCount);
			if (dport == JoinTermsClause.this.localPort) {
				this.terms.addTerm(term, dport, this.docBase + docId, score);
			} else {
				JoinTermsClause.this.session.sendDocument(dport, JoinTermsClause.this.receiverId, term, this.parent,
														  this.docBase + docId, score);
			}
		}
	}

	/**
	 * Send the current match to the appropriate port.
	 */
	@Override
	public void sendMatch(final JoinTerms iter) throws IOException {
		while (iter.nextDoc()) {
			final int dport= iter.port();
			final int doc= iter.doc();
			final float score= iter.score();
			// mark saves the parent chain position right after this parent is read. seekChildren
			// overwrites the position, and reset at the end of the loop brings it back to the next
			// parent.
			iter.mark();
			// The child count depends only on the current key, not on the parent. If it is at or
			// below minimum for one parent, every remaining parent fails too, so the method
			// returns rather than trying the others.
			if (iter.seekChildren() > this.minimum) {
				if (dport == this.localPort) {
					float childScore= 0.0F;
					if (this.children != null) {
						while (iter.nextDoc()) {
							childScore += iter.score();
							this.children.add(doc, iter.port(), iter.doc());
						}
					} else {
						while (iter.nextDoc()) childScore += iter.score();
					}
					this.docs.add(doc, score, childScore);
				} else {
					// For a remote parent, the match is framed by startMatch and endMatch, and
					// each child is sent in between. The total child score is known only at the
					// end.
					this.session.startMatch(this.receiverId, dport, doc);
					float childScore= 0.0F;
					if (this.children != null) {
						while (iter.nextDoc()) {
							childScore += iter.score();
							this.session.sendMatchChild(dport, iter.port(), iter.doc());
						}
					} else {
						while (iter.nextDoc()) childScore += iter.score();
					}
					this.session.endMatch(dport, score, childScore);
				}
			} else return;
			iter.reset();
		}
	}
}
