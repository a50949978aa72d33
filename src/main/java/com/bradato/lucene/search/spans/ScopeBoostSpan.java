/*
 * Query span that scores a main span and raises its matches when they fall inside any span of an
 * optional scope. weight() flattens the scope through nested disjunctions into a chain of leaf
 * weights, each carrying the product of this span's boost and the disjunctions' boosts.
 * ScopeBoostWeight then wraps the main span enum once per leaf in a ScopeBoostEnum. Without scope
 * weights, or on the DocumentIndexReader path, only the main span is used.
 */
package com.bradato.lucene.search.spans;

import com.bradato.lucene.document.highlight.vector.SpanHighlighter;
import com.bradato.lucene.index.memory.DocumentIndexReader;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.util.ObjectUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.Bits;

public class ScopeBoostSpan extends Span {

	private Span span = null;
	private Span scope = null;
	private float completeness = 1.0f;

	public ScopeBoostSpan() {
		// Default constructor
	}

	public ScopeBoostSpan(Span span, Span scope, float boost, float completeness) {
		super(boost);
		this.span = span;
		this.scope = scope;
		this.completeness = completeness;
	}

	@Override
	public int size() {
		return span.size();
	}

	@Override
	public int maxSlop() {
		return span.maxSlop();
	}

	@Override
	public void extractTerms(BradatoQuery.ScoreTermCollector collector)
			throws IOException {
		span.extractTerms(collector);
		if (scope != null) {
			scope.extractTerms(collector);
		}
	}

	@Override
	public void extractTerms(SpanHighlighter highlighter) {
		span.extractTerms(highlighter);
	}

	/**
	 * Link in a singly linked chain of scope weights, holding the boost each one applies.
	 */
	static private final class BoostWeight {
		final SpanWeight span;
		final float boost;

		BoostWeight next;

		public BoostWeight(SpanWeight span, float boost) {
			this.span = span;
			this.boost = boost;
		}
	}

	/**
	 * Appends weights for scope leaves after tail and returns the new tail, skipping leaves whose
	 * weight is null; this boost 1.5 over a disjunction with boost 2 gives each leaf boost 3.
	 */
	private BoostWeight unwrap(BoostWeight tail, SpanQuery query, SimScorer sim, IndexSearcher searcher, Span span, float boost) throws IOException {
		if (span instanceof DisjunctionSpan) {
			for (Span s : ((DisjunctionSpan) span).getSpans()) {
				tail = unwrap(tail, query, sim, searcher, s, boost * span.boost());
			}
		} else if (span != null){
			SpanWeight w = span.weight(query, sim, searcher);
			if (w != null) {
				tail.next  = new BoostWeight(w, boost);
				return tail.next;
			}
		}
		return tail;
	}

	@Override
	public Span rewrite(IndexReader reader) throws IOException {
		Span spanRewrite = span.rewrite(reader);
		Span scopeRewrite = (scope != null) ? scope.rewrite(reader) : null;

		// A new instance is made only if rewriting changed span or scope, compared by identity.
		if (spanRewrite == span && scopeRewrite == scope) {
			return this;
		} else {
			return new ScopeBoostSpan(spanRewrite, scopeRewrite, boost, completeness);
		}
	}

	@Override
	public SpanWeight weight(SpanQuery query, SimScorer sim, IndexSearcher searcher) throws IOException {
		SpanWeight w = span.weight(query, sim, searcher);

		if (w != null) {
			// Sentinel head with no weight; only head.next onward is used.
			BoostWeight head = new BoostWeight(null, 1.0f);
			unwrap(head, query, sim, searcher, scope, boost);
			// With no scope weights, the plain main weight is returned and scoring is unchanged.
			return (head.next != null) ? new ScopeBoostWeight(w, head.next) : w;
		}
		return null;
	}

	private final class ScopeBoostWeight extends SpanWeight {
		private final SpanWeight span;
		private final BoostWeight scopes;

		public ScopeBoostWeight(SpanWeight span, BoostWeight scopes) {
			this.span = span;
			this.scopes = scopes;
		}

		@Override
		public Explanation explainIDF(SimScorer sim) throws IOException {
			return span.explainIDF(sim);
		}

		/**
		 * Scale the span weight by the square of the boost
		 */
		@Override
		public float getValueForNormalization() {
			return span.getValueForNormalization()
	                 * ScopeBoostSpan.this.boost * ScopeBoostSpan.this.boost;
		}
		
		@Override
		public float getValueForSpanNormalization() {
			return span.getValueForSpanNormalization();
		}

		@Override
		public void normalize(float spanNorm, float spanBoost, float queryNorm, float topLevelBoost) {
			span.normalize(spanNorm, spanBoost, queryNorm, topLevelBoost);
			// Each scope weight is normalized against its own span value, so its span norm is 1
			// over that value, and its boost is also folded into topLevelBoost.
			for (BoostWeight scope = scopes; scope != null; scope = scope.next) {
				float spanValue = scope.span.getValueForSpanNormalization();
				scope.span.normalize(1.0f/spanValue, scope.boost, queryNorm, topLevelBoost*scope.boost);
			}
		}

		@Override
		public SpanEnum spans(LeafReaderContext reader, Bits acceptDocs, int flags) throws IOException {
			SpanEnum s = span.spans(reader, acceptDocs, flags);
			if (s != null) {
				// Each scope leaf with matches in this segment adds one more wrapping
				// ScopeBoostEnum, so boosts from several leaves multiply together.
				for (BoostWeight scope = scopes; scope != null; scope = scope.next) {
					SpanEnum b = scope.span.spans(reader, acceptDocs, flags);
					if (b != null) {
						s = new ScopeBoostEnum(s, b, ScopeBoostSpan.this.completeness);
					}
				}
			}
			return s;
		}
	}

	@Override
	public SpanEnum spans(DocumentIndexReader reader, float weight) throws IOException {
		return span.spans(reader, weight * boost);
	}

	@Override
    public String toString() {
		if (scope != null) {
			return "BOOST(" + span.toString() + ", " + scope.toString() + ")";
		}
		return span.toString();
    }

	@Override
    public int hashCode() {
		// completeness and boost are left out of the hash, which stays consistent with equals.
		if (scope != null) {
	        return span.hashCode() ^ scope.hashCode();
		}
		return span.hashCode();
    }

	@Override
    public boolean equals(Object other) {
	    if (other instanceof ScopeBoostSpan && super.equals(other)) {
	    	ScopeBoostSpan o = (ScopeBoostSpan) other;
	    	return span.equals(o.span) && ObjectUtils.equals(scope, o.scope) && completeness == o.completeness;
	    }
	    return false;
    }

	/**
	 * Fields are read in the order writeExternal writes them.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		span = (Span) in.readObject();
		scope = (Span) in.readObject();
		completeness = in.readFloat();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(span);
		out.writeObject(scope);
		out.writeFloat(completeness);
	}
}
