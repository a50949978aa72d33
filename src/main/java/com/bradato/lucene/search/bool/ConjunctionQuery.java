/*
 * Builds a query that matches only documents matched by every clause and combines the clause
 * scores through the chosen score mode. Rewriting, cloning and equality work on the clause array,
 * while `createWeight` builds one weight per clause and wraps them in the inner
 * `ConjunctionWeight`. That weight merges the clause flags, normalization values, explanations,
 * attribute collectors and row enumerations. It also builds per-segment scorers, folding
 * bitset-only clauses into a single constant-score bitset. Explanations for a document are
 * labelled "(AND)" by `annotate`.
 */
package com.bradato.lucene.search.bool;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.SearchUtils;
import com.bradato.lucene.search.attributes.AttributeCollector;
import com.bradato.lucene.search.attributes.AttributeUtils;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.BitsScorer;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.search.row.CartesianEnum;
import com.bradato.lucene.search.row.RowEnum;
import com.bradato.lucene.util.BitsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.ConjunctionMaxScorer;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;

@com.bradato.util.SuppressWarnings("CN_IDIOM_NO_SUPER_CALL")
public class ConjunctionQuery extends BradatoQuery {

	/**
	 * The array is kept as passed in, without a copy, so `rewrite` and `clone` copy it before
	 * changing any slot.
	 */
	protected final BradatoQuery[] clauses;
	protected final BooleanScoreMode scoreMode;
	
	public ConjunctionQuery(BooleanScoreMode scoreMode, BradatoQuery...clauses) {
		this.scoreMode = scoreMode;
		this.clauses = clauses;
	}

    /**
     * Used by `rewrite` and `clone` so that the new instance keeps this query's boost.
     */
    private ConjunctionQuery(BradatoQuery[] clauses, BooleanScoreMode scoreMode, float boost) {
        this(scoreMode, clauses);
        setBoost(boost);
    }

	public BradatoQuery[] getClauses() {
		return clauses;
	}

	/** {@inheritDoc} */
	@Override
	public void extractTerms(ScoreTermCollector collector) throws IOException {
		// With a zero boost, no clause passes any term to the collector.
		if (getBoost() != 0.0f) {
			for (int i=0; i<clauses.length; i++) {
				clauses[i].extractTerms(collector);
			}
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void traverse(Set<QueryFlags> flags, Set<String> tables) {
		for (int i=0; i<clauses.length; i++) {
			clauses[i].traverse(flags, tables);
		}
	}

	/** {@inheritDoc} */
	@Override
	public BradatoQuery rewrite(IndexReader reader) throws IOException {
    // Copy-on-write: the array is copied only at the first clause whose rewrite returns a
    // different object. If no clause changes, `this` is returned, so callers can detect a fixpoint
    // by identity. For example, with clauses [a, b, c] where only b becomes b', the result is a
    // new query [a, b', c] with the same mode and boost.
    BradatoQuery[] rewrites = null;
    for (int i=0; i<clauses.length; i++) {
    	BradatoQuery clause = clauses[i];
      BradatoQuery rewrite = clause.rewrite(reader);
      if (rewrite != clause) {
        if (rewrites == null) {
          rewrites = Arrays.copyOf(clauses, clauses.length);
        }
        rewrites[i] = rewrite;
      }
    }
    if (rewrites != null) {
      return new ConjunctionQuery(rewrites, scoreMode, getBoost());
    }
		return this;
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public ConjunctionQuery clone() {
		// The copy is shallow: the clone gets its own array, but both arrays hold the same clause
		// objects.
		return clone(Arrays.copyOf(clauses, clauses.length));
	}
	
	private ConjunctionQuery clone(BradatoQuery[] newClauses) {
		return new ConjunctionQuery(newClauses, scoreMode, getBoost());
	}

	/** {@inheritDoc} */	
	@Override
	public String toString(String field) {
    StringBuilder buffer = new StringBuilder();
    buffer.append("AND(");
    if (clauses.length>0) buffer.append(clauses[0].toString(field));
    for (int i=1; i < clauses.length; i++) {
    	buffer.append(", ").append(clauses[i].toString(field));
    }
    // For example, this prints AND(x, y) in DEFAULT mode but AND(x, y, score=MAX) otherwise.
    if (scoreMode!=BooleanScoreMode.DEFAULT) {
    	buffer.append(", score=").append(scoreMode);
    }
    buffer.append(')');
    return buffer.toString();
  }
  /** {@inheritDoc} */	
	@Override
	public int hashCode() {
		// Only the clauses are hashed, while `equals` also checks the score mode and
		// `super.equals`, so equal queries still get equal hashes.
		return Arrays.hashCode(clauses);
	}
  /** {@inheritDoc} */	
	@Override
	public boolean equals(Object other) {
		if (other instanceof ConjunctionQuery && super.equals(other)) {
			ConjunctionQuery o = (ConjunctionQuery) other;
      return scoreMode==o.scoreMode && Arrays.equals(clauses, o.clauses);
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public BradatoWeight createWeight(IndexSearcher searcher, int flags) throws IOException {
    BradatoWeight[] weights = new BradatoWeight[clauses.length];
    for (int i=0; i<clauses.length; i++) {
      BradatoQuery clause = clauses[i];
      weights[i] = clause.createWeight(searcher, flags);
    }
    return new ConjunctionWeight(weights);
	}
	
	public BradatoWeight createWeight(BradatoSearcher searcher, int flags) throws IOException {
    BradatoWeight[] weights = new BradatoWeight[clauses.length];
    for (int i=0; i<clauses.length; i++) {
      BradatoQuery clause = clauses[i];
      weights[i] = clause.createWeight(searcher, flags);
    }
    return new ConjunctionWeight(weights);
	}
	
	/**
	 * Holds one weight per clause, in clause order, and delegates each operation to all of them.
	 */
	private class ConjunctionWeight extends BradatoWeight {
		
		private final BradatoWeight[] weights;
		
		public ConjunctionWeight(BradatoWeight[] weights) {
			super(ConjunctionQuery.this);
      this.weights = weights;
		}
		
		/** {@inheritDoc} */
		@Override
		public int flags() {
			// Assumes at least one weight; the result is the bitwise union of all clause flags.
			int flags = weights[0].flags();
			for (int i=1; i<weights.length; i++) {
				flags |= weights[i].flags();
			}
			return flags;
		}
		/** {@inheritDoc} */
		@Override
  	public float getValueForNormalization() throws IOException {
    	// Clause values are combined with `scoreMode.add` and then scaled by the boost squared, so
    	// a boost of 2 multiplies the combined value by 4.
    	float sum = weights[0].getValueForNormalization();
    	for (int i=1; i<weights.length; i++) {
    		sum = scoreMode.add(sum, weights[i].getValueForNormalization());
    	}
    	return sum * ConjunctionQuery.this.getBoost() * ConjunctionQuery.this.getBoost();
  	}
  	
  	/** {@inheritDoc} */
  	@Override
  	public void normalize(float norm, float topLevelBoost) {
    	// This query's boost is folded in before passing it down, so each clause receives the
    	// product of all enclosing boosts.
    	topLevelBoost *= ConjunctionQuery.this.getBoost();
    	for (int i = 0; i < weights.length; i++) {
    		weights[i].normalize(norm, topLevelBoost);
    	}
  	}
  	
  	/**
  	 * {@inheritDoc}
  	 */
  	@Override
		public QueryExplain explain() {
  		// Clauses with no explanation are skipped. The method returns null if none remain, the
  		// single explanation unwrapped if there is one, and otherwise an "and" node listing them
  		// all.
  		List<QueryExplain> clauses = null;
    	for (int i=0; i < weights.length; i++) {
    		QueryExplain explain = weights[i].explain();
    		if (explain != null) {
		    	clauses = (clauses == null) ? new ArrayList<QueryExplain>() : clauses;
		    	clauses.add(explain);
    		}
    	}
    	if (clauses== null) {
    		return null;
    	} else if (clauses.size()==1) {
    		return clauses.get(0);
    	} else {
    		QueryExplain explain = new QueryExplain();
    		explain.add("name", "and");
    		explain.add("clauses", clauses);
    		return explain;
    	}
		}
		
		/** {@inheritDoc} */
		@Override
    public void resolve(BradatoSearcher searcher) throws IOException {
    	for (int i=0; i<weights.length; i++) weights[i].resolve(searcher);
    }
		
		/** {@inheritDoc} */
		@Override
		public AttributeCollector createChildren(BradatoSearcher searcher) throws IOException {
			// Collectors are chained in clause order, starting from the first weight's collector.
			AttributeCollector c = weights[0].createChildren(searcher);
    	for (int i=1; i<weights.length; i++) {
    		c = AttributeUtils.chain(c, weights[i].createChildren(searcher));
    	}
    	return c;
		}
		
		/** {@inheritDoc} */
		@Override
		public RowEnum createRows(BradatoSearcher searcher, RowEnum.View view) throws IOException {
    	// Clauses that yield no rows are dropped, and the rest are combined by
    	// `CartesianEnum.valueOf`.
    	List<RowEnum> branches = new ArrayList<RowEnum>(weights.length);
    	for (int i=0; i<weights.length; i++) {
    		RowEnum branch = weights[i].createRows(searcher, view);
    		if (branch != null) branches.add(branch);
    	}
    	return CartesianEnum.valueOf(branches);
		}
		
		/** {@inheritDoc} */
		@Override
		public Scorer scorer(LeafReaderContext segment, Bits acceptDocs) throws IOException {
			// Clauses whose scorer is a `BitsScorer` are merged into one bitset intersection with
			// a single combined score, and other scorers are kept as they are. For example, bitset
			// clauses A and B plus an iterating clause C give [C, Bits(A ∩ B ∩ acceptDocs)] with a
			// count of 2.
			Scorer[] scorers = new Scorer[weights.length];
      int scorerCount = 0;
      	float matchAllScore = 0f;
      	// Starting from `acceptDocs` keeps the merged bits limited to documents the caller
      	// accepts.
      	Bits matchAllBits = acceptDocs;
	      for (int i = 0; i<weights.length; i++) {
        	Scorer scorer = weights[i].scorer(segment, acceptDocs);
        	if (scorer instanceof BitsScorer) {
        		matchAllBits = BitsUtils.intersect(matchAllBits, ((BitsScorer) scorer).bits());
        		matchAllScore = scoreMode.add(matchAllScore, scorer.score());
        	} else if (scorer != null) {
        		scorers[scorerCount++] = scorer;
        	} else { 
        		// A clause with no scorer cannot match in this segment, so the whole conjunction
        		// cannot match there either.
        		return null;
        	}
      }
      // Every clause was bitset-based, so the single merged `BitsScorer` is the whole result.
      if (scorerCount == 0) {
      	return BitsScorer.valueOf(matchAllBits, segment.reader().maxDoc(), matchAllScore);
      } 
      // A smaller count means at least one `BitsScorer` was folded in, which left a free slot for
      // the merged one. When no clause was bitset-based, nothing is appended.
      if (scorerCount != scorers.length) {
    		scorers[scorerCount++] = BitsScorer.valueOf(matchAllBits, segment.reader().maxDoc(), matchAllScore);
      }
      if (scoreMode == BooleanScoreMode.MAX) {
      	return ConjunctionMaxScorer.valueOf(scorers, scorerCount);
      }
      return SearchUtils.newConjunctionScorer(this, scorers, scorerCount);
		}
		
		/** {@inheritDoc} */
		@Override
		public Explanation explain(LeafReaderContext context, Bits acceptDocs, int doc) throws IOException {
      // Every clause is reported in the details, even after one fails. A clause fails when it has
      // no scorer or its explanation does not match, and a single failure makes the whole result a
      // non-match. The values of matching clauses are combined with `scoreMode.add`.
      float sum = 0.0f;
      boolean match = true;
      List<Explanation> details = new ArrayList<>();
      for (int i=0; i<weights.length; i++) {
      	if (weights[i].scorer(context, acceptDocs) == null) {
            details.add(Explanation.noMatch("no match on required clause (" + weights[i].getQuery().toString() + ")", new Explanation[0]));
            match = false;
          } else {
      	    Explanation e = weights[i].explain(context, acceptDocs, doc);
      	    if (e.isMatch()) {
      		    details.add(e);
      		    sum = scoreMode.add(sum, e.getValue());
      	    } else {
              details.add(Explanation.noMatch("no match on required clause (" + weights[i].getQuery().toString() + ")", new Explanation[] { e }));
              match = false;
            }
          }
      }
      if (match) {
        return annotate(Explanation.match(sum, scoreMode.explain(), 
        		details));
      } else {   
        return annotate(Explanation.noMatch("Failure to meet condition(s) of required/prohibited clause(s)", 
        		details));
      }
		}
	}
  
  /**
   * Keeps the value of `detail` and wraps it under an "(AND)" label.
   */
  public static Explanation annotate(Explanation detail) {
    if (detail.isMatch()) {
      return Explanation.match(detail.getValue(), "(AND)", detail);
    } else {
      return Explanation.noMatch("(AND)", detail);
    }
  }
}
