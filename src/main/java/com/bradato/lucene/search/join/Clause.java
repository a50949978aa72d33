package com.bradato.lucene.search.join;

import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.acl.AccessControlContext;
import com.bradato.lucene.search.attributes.AttributeCollector;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.search.query.WeightContext;
import com.bradato.lucene.search.row.RowEnum;
import com.bradato.lucene.session.ChannelReceiver;
import com.bradato.lucene.session.Session;
import com.bradato.sdk.search.query.JoinMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.util.BytesRef;

/**
 * A resolved {@link ClauseQuery}. An instance will be created for each searcher.
 */
abstract class Clause implements ChannelReceiver {
	
	public static enum ClauseMode {
		FILTER,
		SCORER
	};
	
	protected final ClauseQuery clause;

	protected final WeightContext context;
	
	protected final String name;
	
	protected final boolean facet;

	private final float boost;
	
	protected final int rollup;

	protected final AccessControlContext acl;
	
	protected final boolean required;
	
	protected final boolean flatten;
	
	protected final Session session;
	
	protected final int localPort;
	
	protected final int portCount;

	protected final int receiverId;
	
	protected final int tableId;
	
	protected final int flags;
	
	public Clause(BradatoSearcher searcher, int flags, ClauseQuery clause) {
		this.clause = clause;
		this.context = searcher.getWeightContext();
		this.flags = flags;
		this.name = clause.name;
		this.tableId = searcher.getTableId(this.name);	
		this.boost = clause.getBoost();
		// Rollup only applies when the query asks for children; otherwise the limit is forced to 0
		// even if the clause sets one.
		this.rollup = QueryFlags.CHILDREN.isSet(flags) ? clause.getRollupLimit() : 0;
		// Flattening depends on the clause's own rollup limit, not the CHILDREN-gated value above,
		// so it can be true while rollup is 0.
		this.flatten = clause.getRollupLimit() > 0 && QueryFlags.FLATTEN.isSet(flags);
		this.acl = searcher.getAccessControl();
		this.required = clause.mode.isRequired();
		this.facet = QueryFlags.FACET.isSet(flags) && clause.facet;	
		this.session = searcher.getSession();
		// Without a session the clause is not registered as a channel receiver, and it behaves as
		// port 0 of a single-port setup.
		if(session != null) {
			this.receiverId = session.register(this);
			this.localPort = session.getLocalPort();
			this.portCount = session.getPortCount();
		} else {
			// -1 marks an unregistered receiver.
			this.receiverId = -1;
			this.localPort = 0;
			this.portCount = 1;
		}
	}		
		
	/**
	 * Return the relative cost of this clause if used as a pre-filter.
	 */
	public abstract int cost();
	
	/**
	 * Return true if this clause can be used as a pre-filter on the parent documents.
	 */
	public abstract boolean isPreFilter();
	
	/**
	 * Get the clause mode. This affects how child and parent scores are interpreted and used.
	 */
	public abstract ClauseMode getClauseMode();
	
	/**
	 * Return true if this clause needs synchronization after resolving.
	 */
	public abstract boolean isSyncPostResolve();
	
	/**
	 * @return true if this clause implements {@link #flush}.
	 */
	public boolean isSyncPostFlush() {
		return false;
	}

	/**
	 * @return True if the scores from this clause should be included in the overall score for matching documents.
	 */
	public abstract boolean isScoreRequired();
		
	/**
	 * Return true if the clause is forced into participating as a scorer rather than a filter.
	 */
	public abstract boolean isForceFilter();
	
	/**
	 * Get the squared weight of the child query normalized by the boost. 
	 */
	public abstract float getValueForNormalization() throws IOException;

	/**
	 * Normalize the child query.
	 */
	public abstract void normalize(float norm, float topLevelBoost);
	
	/**
	 * Resolves the clause against the searcher.
	 */
	public abstract void resolve(BradatoSearcher searcher) throws IOException;
	
	/**
	 * Called after all segments have been resolved.
	 */
	public void flush(BradatoSearcher searcher) throws IOException {}
	
	/**
	 * Sends the matching terms of the given iterator to this clause. Does nothing by default.
	 */
	public void sendMatch(JoinTerms iter) throws IOException {}
	
	/**
	 * Returns a term consumer for the given segment. Not supported by default.
	 */
	public TermConsumer getTermConsumer(LeafReaderContext segment, boolean parent) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Explain the given document; by default this is the explain plan with no children.
	 */
	public Explanation explain(LeafReaderContext segment, int doc) throws IOException {
		return explain(new ArrayList<Explanation>());
	}
	
	/**
	 * Get back an explain plan.
	 */
	public abstract QueryExplain explain();
	
	/**
	 * If #isPreFilter() is true, this method returns a filtering query. 
	 */
	public BradatoQuery filter(BradatoQuery base) {
		return base;
	}
	
	/**
	 * If this clause associates a primary key to documents in this segment, then return
	 * that map.
	 */
	public TermDispatcher getPrimaryKey() throws IOException {
		return null;
	}
	
	/**
	 * If #isPreFilter() is true, this method returns a document filter.
	 */
	public ClauseFilter filter(LeafReaderContext context) throws IOException {
		return null;
	}
	
	/**
	 * If #isPreFilter() is false, this method returns a scorer for the given segment.
	 */
	public RootDocsScorer scorer(LeafReaderContext context) throws IOException {
		return null;
	}
	
	/**
	 * @return The flags passed to the constructor.
	 */
	public abstract int flags();
	
	/**
	 * Ask the clause to build a rows enum.
	 */
	public abstract RowEnum createRows(BradatoSearcher searcher, RowEnum.View view) throws IOException;

	/**
	 * Ask the clause to build an attribute collector for gathering child document attributes.
	 * 
	 * @return The attribute collector, or null if not needed.
	 */
	public abstract AttributeCollector createChildren(BradatoSearcher searcher) throws IOException;
	
	/**
	 * Get the clause mode.
	 */
	public final JoinMode getMode() {
		return this.clause.mode;
	}
	
	public final float getBoost() {
		return this.boost;
	}
	
	public final int getRollupLimit() {
		return this.rollup;
	}
	
	public final boolean isFacet() {
		return this.facet;
	}
			
	public final boolean isRequired() {
		return required;
	}
	
	@Override
	public void collectParent(int doc, float score, float childScore) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void collectChild(int parent, int port, int doc) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void handleNumericTerm(boolean parent, long term, int port, int doc, float score) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public FieldReceiver startParentRow(BytesRef term, int port, int doc, float score) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public FieldReceiver startChildRow(BytesRef term, int port, int doc, float score) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public FieldReceiver startChildRow(int port, int doc, float score) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void endRow(int port) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	public final String description() {
		return String.format("on=\"%s\"", clause.keyString());
	}
	
	/**
	 * Builds the explain plan from the child explanations, scored by their root mean square.
	 */
	protected Explanation explain(List<Explanation> children) {
		// With no children, a required clause reports no match, while an optional clause still
		// matches with score 0 so the parent is kept.
		if(children.size() == 0) {
			if(this.required) {
				return Explanation.noMatch("(CHILD DOCS) count=0");
			} else {
				return Explanation.match(0.0f, String.format("(%s) %s", this.getMode(), this.description()), 
						Explanation.match(0.0f, "(CHILD DOCS) count=0"));
			}
		} else {
			float sos = 0.0f;
			for(Explanation e: children) {
				sos += e.getValue() * e.getValue();
			}
			// The sum is taken in float and the division in double; the mean is over every child,
			// not just the ones listed in the explanation.
			sos = (float)Math.sqrt((double) sos / children.size());
			return Explanation.match(sos, String.format("(%s) %s, count=%d, rms of:", 
					this.getMode(), 
					this.description(),
					children.size()),
					top(children));
		}
	}
	
	/**
	 * Returns at most the 100 highest-scoring explanations, dropping trailing zero scores but
	 * always keeping at least one.
	 */
	private static Explanation[] top(List<Explanation> value)
	{
		Explanation[] top = value.toArray(new Explanation[value.size()]);
		Arrays.sort(top, new ExplainComparator());
		
		int length = Math.min(100, top.length);
		// The length > 1 bound keeps one entry even when every score is 0.
		while(length > 1 && top[length - 1].getValue() == 0.0f)
			length --;
		
		// A new array is made only when something was cut off.
		return length != top.length ? Arrays.copyOf(top, length) : top;
	}
	
	private static class ExplainComparator implements Comparator<Explanation>
	{
		@Override
		public int compare(Explanation a, Explanation b) {
			// Arguments are reversed so the sort is in descending order of value.
			return Float.compare(b.getValue(), a.getValue());
		}
	}
}
