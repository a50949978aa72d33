/*
 * Matches documents that satisfy at least a minimum number of clauses, combining clause scores
 * with a BooleanScoreMode. Rewriting, weighting, normalization and explanation fan out to each
 * clause. Against a BradatoSearcher, each clause gets its own ClauseContext, installed as the
 * weight context while its weight is built. Resolve then records, per segment, which documents
 * that clause matched, and ClauseAttributes and ClauseTree use that record to filter child
 * attributes, rows and facets by clause. Scoring folds BitsScorer clauses into one bitset scorer,
 * then picks a max, sum or coord-weighted disjunction scorer.
 */
package com.bradato.lucene.search.bool;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.SearchUtils;
import com.bradato.lucene.search.attributes.AttributeCollector;
import com.bradato.lucene.search.attributes.AttributeUtils;
import com.bradato.lucene.search.attributes.ChildDocuments;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.BitsScorer;
import com.bradato.lucene.search.query.NonMatchingQuery;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.search.query.WeightContext;
import com.bradato.lucene.search.row.CartesianEnum;
import com.bradato.lucene.search.row.RowContext;
import com.bradato.lucene.search.row.RowEnum;
import com.bradato.lucene.search.row.RowSink;
import com.bradato.lucene.search.row.TreeCollector;
import com.bradato.lucene.util.BitsUtils;
import com.bradato.lucene.util.SegmentOffsets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.FixedBitSet;

/**
 * Simple disjunction with 1..n clauses
 * 
 * 
 */
public class DisjunctionQuery extends BradatoQuery {

  public static final int DEFAULT_MINIMUM = 1;

  /**
   * Stored as passed by the array constructors; only clone copies it.
   */
  private BradatoQuery[] clauses;
  private BooleanScoreMode scoreMode = BooleanScoreMode.DEFAULT;
  /**
   * Number of clauses that must match; the scorer clamps the effective minimum to at least 1.
   */
  private int minimum = DEFAULT_MINIMUM;

  public DisjunctionQuery(List<BradatoQuery> clauses, BooleanScoreMode scoreMode) {
   this(clauses, scoreMode, DEFAULT_MINIMUM);
  }

  /**
   * The list is copied into a new array, so later changes to the list do not reach the query.
   */
  public DisjunctionQuery(List<BradatoQuery> clauses, BooleanScoreMode scoreMode, int minimum) { 
   this(clauses.toArray(new BradatoQuery[clauses.size()]), scoreMode, minimum);
  }
  
  public DisjunctionQuery(BradatoQuery[] clauses, BooleanScoreMode scoreMode) { 
    this(clauses, scoreMode, DEFAULT_MINIMUM);
  }


  /**
   * Varargs form: sums clause scores and requires one matching clause.
   */
  public DisjunctionQuery(BradatoQuery... clauses) {
    this(clauses, BooleanScoreMode.SUM, DEFAULT_MINIMUM);
  }

  public DisjunctionQuery(BradatoQuery[] clauses, BooleanScoreMode scoreMode, int minimum) {
    super();
    this.clauses = clauses;
    this.scoreMode = scoreMode;
    this.minimum = minimum;
  }

  public BradatoQuery[] getClauses() {
    return clauses;
  }

  @Override
  public void extractTerms(ScoreTermCollector collector) throws IOException { 
    // With a zero boost no clause terms are collected.
    if (getBoost() != 0) { 
      for (int i = 0; i < clauses.length; i++) {
        clauses[i].extractTerms(collector);
      }
    }
  }
  
  @Override
  public void traverse(Set<QueryFlags> flags, Set<String> tables) { 
    for (int i = 0; i < clauses.length; i++) {
      clauses[i].traverse(flags, tables);
    }
  }

  @Override
  public BradatoQuery rewrite(IndexReader reader) throws IOException {
    // Copy-on-write: the array is only allocated once a clause actually changes, so an unchanged
    // query returns this same instance.
    BradatoQuery[] rewrites = null;
    for (int i = 0; i < clauses.length; i++) {
      BradatoQuery clause = clauses[i];
      BradatoQuery rewrite = clause.rewrite(reader);
      if (clause != rewrite) {
        if (rewrites == null) {
          rewrites = Arrays.copyOf(clauses, clauses.length);
        }
        rewrites[i] = rewrite;
      }
    }
    // The private clone keeps boost, minimum and score mode through super.clone and only swaps in
    // the rewritten clauses.
    return rewrites != null ? clone(rewrites) : this;
  }

  @Override
  public DisjunctionQuery clone() {
    DisjunctionQuery clone = (DisjunctionQuery) super.clone();
    // The clause array is copied so changing the clone's clauses cannot alter the original.
    clone.clauses = Arrays.copyOf(clauses, clauses.length);
    return clone;
  }

  private DisjunctionQuery clone(BradatoQuery[] newClauses) {
    DisjunctionQuery clone = (DisjunctionQuery) super.clone();
    clone.clauses = newClauses;
    return clone;
  }

  @Override
  public String toString(String field) {
    StringBuilder buffer = new StringBuilder();
    buffer.append("OR(");
    if (clauses.length > 0) {
      buffer.append(clauses[0].toString(field));
    }
    for (int i = 1; i < clauses.length; i++) {
      buffer.append(", ").append(clauses[i].toString(field));
    }
    // Defaults are left out, so a plain query prints as OR(a, b).
    if (minimum != DEFAULT_MINIMUM) {
      buffer.append(", minimum=").append(minimum);
    }
    if (scoreMode != BooleanScoreMode.DEFAULT) {
      buffer.append(", score=").append(scoreMode);
    }
    buffer.append(')');
    return buffer.toString();
  }

  @Override
  public int hashCode() {
    // Only the clauses are hashed, which stays consistent with equals because equal queries always
    // have equal clause arrays.
    return Arrays.hashCode(clauses);
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof DisjunctionQuery && super.equals(other)) {
      DisjunctionQuery o = (DisjunctionQuery) other;
      return minimum == o.minimum && scoreMode == o.scoreMode && Arrays.equals(clauses, o.clauses);
    }
    return false;
  }

  @Override
  public BradatoWeight createWeight(IndexSearcher searcher, int flags) throws IOException {
    // Only a BradatoSearcher gets per-clause contexts; other searchers build a weight whose
    // contexts are null.
    if (searcher instanceof BradatoSearcher) { 
      return createWeight((BradatoSearcher) searcher, flags);
    }
    BradatoWeight[] weights = new BradatoWeight[clauses.length];
    for (int i = 0; i < clauses.length; i++) { 
      weights[i] = clauses[i].createWeight(searcher, flags);
    }
    return new DisjunctionWeight(searcher.getSimilarity(QueryFlags.SCORE.isSet(flags)), weights, null);
  }
  
  private BradatoWeight createWeight(BradatoSearcher searcher, int flags) throws IOException { 
    WeightContext weightContext = searcher.getWeightContext();
    
    ClauseContext[] contexts = new ClauseContext[clauses.length];
    BradatoWeight[] weights = new BradatoWeight[clauses.length];
    
    // Each clause weight is built while its own ClauseContext is the searcher's weight context;
    // the finally block restores the outer context so later clauses and the caller see it even if
    // a clause throws.
    for (int i = 0; i < clauses.length; i++) {
      contexts[i] = new ClauseContext(weightContext, searcher);
      try { 
        searcher.setWeightContext(contexts[i]);
        weights[i] = clauses[i].createWeight(searcher, flags);
      } finally { 
        searcher.setWeightContext(weightContext);
      }
    }
    return new DisjunctionWeight(searcher.getSimilarity(QueryFlags.SCORE.isSet(flags)), weights, contexts);
  }

  private class DisjunctionWeight extends BradatoWeight {

    private final BradatoWeight[] weights;
    private final ClauseContext[] contexts;
    private final Similarity similarity;
    /**
     * coord[k] is similarity.coord(k, n) for k matching clauses out of n; the length is n+1 so
     * that index n is valid, e.g. 3 clauses give coord[0..3].
     */
    private final float[] coord;

    public DisjunctionWeight(Similarity similarity, BradatoWeight[] weights, ClauseContext[] contexts) {
      super(DisjunctionQuery.this);
      this.similarity = similarity;
      this.weights = weights;
      this.contexts = contexts;
      this.coord = new float[weights.length + 1];
      for (int i = 0; i < coord.length; i++) {
        coord[i] = similarity.coord(i, weights.length);
      }
    }

    @Override
    public int flags() {
      // The union of all clause flags; this reads weights[0], so at least one clause is assumed.
      int flags = weights[0].flags();
      for (int i = 1; i < weights.length; i++) {
        flags |= weights[i].flags();
      }
      return flags;
    }

    @Override
    public float getValueForNormalization() throws IOException {
      // Clause values are combined with the score mode's add, then scaled by the square of this
      // query's boost.
      float sum = weights[0].getValueForNormalization();
      for (int i = 1; i < weights.length; i++) {
        sum = scoreMode.add(sum, weights[i].getValueForNormalization());
      }
      return sum * DisjunctionQuery.this.getBoost() * DisjunctionQuery.this.getBoost();
    }

    @Override
    public void normalize(float norm, float topLevelBoost) {
      // This query's boost is multiplied into the boost passed down to every clause.
      topLevelBoost *= DisjunctionQuery.this.getBoost();
      for (int i = 0; i < weights.length; i++) {
        weights[i].normalize(norm, topLevelBoost);
      }
    }

    @Override
    public QueryExplain explain() {
      // Clauses without an explanation are skipped; a single remaining one is returned unwrapped,
      // none gives null.
      List<QueryExplain> clauses = null;
      for (int i = 0; i < weights.length; i++) {
        QueryExplain explain = weights[i].explain();
        if (explain != null) {
          clauses = clauses == null ? new ArrayList<QueryExplain>() : clauses;
          clauses.add(explain);
        }
      }
      if (clauses == null) {
        return null;
      }
      if (clauses.size() == 1) {
        return clauses.get(0);
      }
      QueryExplain explain = new QueryExplain();
      explain.add("name", "or");
      explain.add("clauses", clauses);
      return explain;
    }

    @Override
    public void resolve(BradatoSearcher searcher) throws IOException {
      // Contexts are null when the weight came from a non-Bradato searcher, so there is nothing to
      // record.
      if (contexts == null) {
        for (int i = 0; i < weights.length; i++) {
          weights[i].resolve(searcher);
        }
      } else { 
        CoreReader reader = searcher.getIndexReader();
        for (int clauseId = 0; clauseId < weights.length; clauseId++) {
          weights[clauseId].resolve(searcher);
          int flags = weights[clauseId].flags();
          // Only clauses asking for child facets, rollups or flattening get match bitsets; the
          // other contexts keep null segments, so their accept returns false for every local
          // document.
          if (QueryFlags.FACET_CHILDREN.isSet(flags) || QueryFlags.ROLLUP_CHILDREN.isSet(flags) || QueryFlags.FLATTEN.isSet(flags)) {
            ClauseContext context = contexts[clauseId];
            
            for (int segmentId = 0; segmentId < reader.size(); segmentId++) {
              LeafReader segment = reader.getSegment(segmentId).reader();
              // No acceptDocs filter is passed, so the bitset holds every document the clause
              // scorer yields.
              DocIdSetIterator scorer = weights[clauseId].scorer(reader.getSegment(segmentId), null);
              if (scorer == null) { 
                continue;
              }
              // The first document is checked before allocating, so segments without matches keep
              // a null bitset.
              int d = scorer.nextDoc();
              if (d == DocIdSetIterator.NO_MORE_DOCS) {
                continue;
              }
              // Sized to the segment's maxDoc because the stored bits are segment-local doc ids.
              FixedBitSet bits = searcher.getResources().newBitSet(segment.maxDoc());
              do { 
                bits.set(d);
                d = scorer.nextDoc();
              } while (d != DocIdSetIterator.NO_MORE_DOCS);  
              context.segments[segmentId] = bits;
            }
          }
        }
      }
    }
    
    @Override
    public AttributeCollector createChildren(BradatoSearcher searcher) throws IOException {
      // Each non-null clause collector is wrapped so that per-document lookups only return
      // children for roots the clause matched, then chained onto the base collector.
      AttributeCollector c = super.createChildren(searcher);
      for (int i = 0; i < weights.length; i++) {
        AttributeCollector clause = weights[i].createChildren(searcher);
        if (!AttributeUtils.isNull(clause)) { 
          c = AttributeUtils.chain(c, new ClauseAttributes(clause, contexts[i]));
        }
      }
      return c;
    }
    
    @Override
    public RowEnum createRows(BradatoSearcher searcher, RowEnum.View view) throws IOException {
      // Clauses without rows are skipped; the rest are wrapped in ClauseTree and combined by
      // CartesianEnum.
      List<RowEnum> branches = new ArrayList<RowEnum>();
      for (int i = 0; i < weights.length; i++) {
        RowEnum branch = weights[i].createRows(searcher, view);
        if (branch != null) {
          branches.add(new ClauseTree(branch, contexts[i]));
        }
      }
      return CartesianEnum.valueOf(branches);
    }    

    @Override
    public Scorer scorer(LeafReaderContext segment, Bits acceptDocs) throws IOException {

      int maxDoc = segment.reader().maxDoc();
      
      // Starts from MatchNoBits so the first union yields just that clause's bits.
      int matchAllCount = 0;
      float matchAllSum = 0;
      Bits matchAllBits = new Bits.MatchNoBits(maxDoc);
      
      List<Scorer> scorers = new ArrayList<Scorer>(weights.length);
      for (int i = 0; i < weights.length; i++) {
        Scorer scorer = weights[i].scorer(segment, acceptDocs);
        // Folding only happens when the minimum is at most 1, because a merged scorer no longer
        // tells how many of its clauses matched.
        if (scorer instanceof BitsScorer && minimum <= 1) {
          matchAllBits = BitsUtils.union(matchAllBits, ((BitsScorer) scorer).bits());
          matchAllSum = scoreMode.add(matchAllSum, scorer.score());
          matchAllCount++;
        } else if (scorer != null) { 
          scorers.add(scorer);
        }
      }
      if (matchAllCount > 0) { 
        scorers.add(BitsScorer.valueOf(matchAllBits, maxDoc, matchAllSum)); 
        // The merged scorer counts as one clause. Clauses are folded only when the minimum is at
        // most 1, so min stays 1.
        matchAllCount--;
      }

      // Example: minimum 1 with two BitsScorer clauses leaves matchAllCount at 1, so min =
      // max(1-1, 1) = 1; with minimum 2 nothing is folded and min stays 2.
      int min = Math.max(minimum - matchAllCount, 1);
      // Max mode with a single required clause uses a max scorer; otherwise min and score mode
      // choose between sum and coord-weighted scorers.
      if (min == 1 && scoreMode == BooleanScoreMode.MAX) {
        return SearchUtils.newDisjunctionMaxScorer(this, scorers);
      } else if (scoreMode == BooleanScoreMode.SUM) {
        // Two scorers with no minimum use the two-input DisjunctionScorer, which without a coord
        // array just adds scores.
        if (min == 1 && scorers.size() == 2) {
          return new DisjunctionScorer(scorers.get(0), scorers.get(1));
        } else {
          return SearchUtils.newDisjunctionSumScorer(scorers, min);
        }
      } else {
        // Here DisjunctionScorer reads coord[1] and coord[2], the factors for one or two matching
        // clauses.
        if (min == 1 && scorers.size() == 2) {
          return new DisjunctionScorer(scorers.get(0), scorers.get(1), coord);
        } else {
          return SearchUtils.newDisjunctionScorer(this, scorers, min, coord);
        }
      }
    }

    @Override
    public Explanation explain(LeafReaderContext context, Bits acceptDocs, int doc) throws IOException {
      // A clause whose scorer is null for this segment cannot match, so it is not explained.
      List<Explanation> details = new ArrayList<Explanation>();
      float sum = 0;
      int matches = 0;
      for (int i = 0; i < weights.length; i++) {
        if (weights[i].scorer(context, acceptDocs) != null) {
          Explanation e = weights[i].explain(context, acceptDocs, doc);
          if (e.isMatch()) {
            details.add(e);
            sum = scoreMode.add(sum, e.getValue());
            matches++;
          }
        }
      }
      // Too few matching clauses gives a non-match that still lists the clauses that did match.
      if (matches < minimum) {
        return Explanation.noMatch("Failure to match minimum number of optional clauses: " + minimum, details);
      }
      Explanation result = Explanation.match(sum, scoreMode.explain(), details);
      if (minimum == 1 && scoreMode == BooleanScoreMode.MAX) {
        return annotate(result);
      } else if (scoreMode == BooleanScoreMode.SUM) {
        return annotate(result);
      } else {
        // The product node is only added when the coord factor is not one, e.g. 2 of 3 clauses
        // matching adds coord(2/3).
        if (NumberUtils.isOne(coord[matches])) {
          return annotate(result);
        }
        return annotate(Explanation.match(sum * coord[matches],
                "product of:", result, Explanation.match(coord[matches], "coord(" + matches + "/" + weights.length + ")")));
      }
    }
  }

  /**
   * Wraps a detail under an "(OR)" label, keeping its value and match state.
   */
  public static Explanation annotate(Explanation detail) {
    if (detail.isMatch()) {
      return Explanation.match(detail.getValue(), "(OR)", detail);
    } else { 
      return Explanation.noMatch("(OR)", detail);
    }
  }
  
  /**
   * Empty or null input gives a non-matching query and a single query is returned as is, ignoring
   * the mode; only two or more build a disjunction.
   */
  public static BradatoQuery valueOf(List<BradatoQuery> queries, BooleanScoreMode mode) { 
    if (queries == null || queries.size() == 0) {
      return NonMatchingQuery.getInstance();
    } else if (queries.size() == 1) {
      return queries.get(0);
    } else {
      return new DisjunctionQuery(queries, mode);
    }
  }
  
  /**
   * Per-clause weight context holding, per segment, the documents that clause matched, as filled
   * in by resolve.
   */
  private static final class ClauseContext extends WeightContext { 
    
    private final WeightContext base;
    private final FixedBitSet[] segments;
    private final SegmentOffsets offsets;
    /**
     * Documents from any other port are not recorded here, so accept(port, doc) lets them through.
     */
    private final int localPort;
    
    public ClauseContext(WeightContext base, BradatoSearcher searcher) { 
      this.base = base;
      this.offsets = searcher.getSegmentOffsets();
      this.segments = new FixedBitSet[offsets.size()];
      this.localPort = searcher.getLocalPort();
    }
    
    public boolean accept(int port, int doc) { 
      if (port == localPort) {
        return accept(doc);
      } else { 
        return true;
      }
    }
    
    @Override
    public boolean accept(int doc) { 
      // doc is a top-level id; e.g. if the segment starts at offset 1000, doc 1005 checks bit 5,
      // and must also pass the base context.
      int segmentId = offsets.getSegment(doc);
      FixedBitSet bits = segments[segmentId]; 
      if (bits != null) { 
        return bits.get(doc - offsets.getOffset(segmentId)) && base.accept(doc);
      } else { 
        return false;
      }
    }
  }
  
  /**
   * get(doc) only returns children for documents the clause matched; get(port, doc) passes through
   * unfiltered.
   */
  private static class ClauseAttributes extends AttributeCollector { 
    private final AttributeCollector base;
    private final ClauseContext cache;
    
    public ClauseAttributes(AttributeCollector base, ClauseContext cache) { 
      this.base = base;
      this.cache = cache;
    }
    
    @Override
    public boolean containsChildren() { 
      return base.containsChildren(); 
    }
    
    @Override
    public ChildDocuments get(int doc) throws IOException { 
      return cache.accept(doc) ? base.get(doc) : null;
    }
    
    @Override
    public ChildDocuments get(int port, int doc) throws IOException { 
      return base.get(port, doc);
    }
  }
  
  /**
   * Row branch for one clause that only emits its own rows for roots the clause matched.
   */
  private static class ClauseTree extends RowEnum { 
    private final RowEnum base;
    private final ClauseContext cache;
    private final int baseDepth;
    private RowSink rowSink;
    /**
     * Set by seek and read by flushRow; -1 until the first seek.
     */
    private int lastRoot = -1;
    private int lastPort = -1;
    
    public ClauseTree(RowEnum base, ClauseContext cache) {
      this.base = base;
      this.cache = cache;
      this.baseDepth = base.getDepth(); 
    }
    
    @Override
    public RowEnum optimize(DocumentBuilder context) { 
      RowEnum r = base.optimize(context);
      // The optimized base is rewrapped with the same context; if the base optimizes away, so does
      // this branch.
      return r != null ? new ClauseTree(r, cache) : null;
    }
    
    @Override
    public int getDepth() { 
      return baseDepth; 
    }
    
    @Override
    public void resolve(RowSink docSink, RowSink rowSink, RowContext context, int offset) { 
      // The row sink is kept so flushRow can bypass the base branch.
      this.rowSink = rowSink;
      base.resolve(docSink, rowSink, context, offset);
    }
    
    @Override
    public void seek(int port, int doc) throws IOException { 
      base.seek(port, doc);
      lastPort = port;
      lastRoot = doc;
    }
    
    @Override
    public void flushRow(float score) throws IOException { 
      // For a root the clause did not match, the row goes straight to the row sink without this
      // branch's output.
      if (cache.accept(lastPort, lastRoot)) {
        base.flushRow(score);
      } else { 
        rowSink.flushRow(score);
      }
    }
    
    @Override
    public void facet(TreeCollector sink, int port, int doc) throws IOException { 
      // Facets are only collected for documents the clause matched.
      if (cache.accept(port, doc)) { 
        base.facet(sink, port, doc);
      }
    }
  }
  
}
