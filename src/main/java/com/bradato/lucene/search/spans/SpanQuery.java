/*
 * Wraps a Span tree as a field query whose scoring model is chosen by ScoreMode, with TFIDF as the
 * default. rewrite lets the span tree rewrite itself against the reader. createWeight then picks a
 * SimScorer and asks the span for a SpanWeight. SpanQueryWeight keeps the normalization values
 * Lucene pushes into it and later passes them, with the idf, to the SimScorer when it builds a
 * per-segment SpanScorer. normalize must run before scorer, or queryNorm and queryBoost stay at
 * their starting value of 1.
 */
package com.bradato.lucene.search.spans;

import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.FieldQuery;
import com.bradato.lucene.search.query.FieldWeight;
import com.bradato.lucene.search.query.NonMatchingQuery;
import com.bradato.lucene.search.relevancy.ScoringModel;
import com.bradato.sdk.search.relevancy.ScoreMode;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.Bits;

public class SpanQuery extends FieldQuery {
  private final String field;
  private final Span span;
  private final ScoreMode mode;

  public SpanQuery(String field, Span span) {
    this(field, span, ScoreMode.TFIDF);
  }

  public SpanQuery(String field, Span span, ScoreMode mode) {
    this.field = field;
    this.span = span;
    this.mode = mode;
  }

  @Override
  public void extractTerms(BradatoQuery.ScoreTermCollector collector) throws IOException {
    // Constant scoring or a zero boost adds nothing to the score, so no terms are reported for
    // score statistics.
    if (mode!=ScoreMode.CONSTANT && getBoost() != 0F) span.extractTerms(collector);
  }

  @Override
  public SpanQuery rewrite(IndexReader reader) throws IOException {
    // The rewritten span is compared by identity. An unchanged span returns this, which lets the
    // searcher's rewrite loop see that nothing changed. Otherwise a copy keeps the same field,
    // mode and boost.
    Span rewrite = span.rewrite(reader);
    if (rewrite!=span) {
      SpanQuery clone = new SpanQuery(field,rewrite,mode);
      clone.setBoost(getBoost());
      return clone;
    }
    return this;
  }

  public Span getSpan() {
    return span;
  }

  @Override
  public String getField() {
    return field;
  }

  public ScoreMode getScoreMode() {
    return mode;
  }

  /**
   * Without the SCORE flag a zero constant scorer is used, so matching still works but no score is
   * computed. POSITION is handled only here; TermQuery's switch has no such case.
   */
  private SimScorer createSimScorer(IndexSearcher searcher, int flags) throws IOException {
    boolean needsScore = QueryFlags.SCORE.isSet(flags);
    if (needsScore) {
      switch (mode) {
        case CONSTANT:
          return new ConstantScorer(getField(),1F);
        case POSITION:
          return new PositionScorer(searcher,this);
        case BM11:
          return BM25Scorer.bm11(searcher, getField());
        case BM15:
          return BM25Scorer.bm15(searcher, getField());
        case TFIDF:
        default:
          return ScoringModel.createScorer(searcher, getField());
      }
    }
    return new ConstantScorer(getField(),0F);
  }

  @Override
  public BradatoWeight createWeight(IndexSearcher searcher, int flags) throws IOException {
    SimScorer sim = createSimScorer(searcher,flags);
    // A null SpanWeight means the span cannot match, so a non-matching weight is returned instead.
    SpanWeight w = span.weight(this,sim,searcher);
    if (w==null) return NonMatchingQuery.getInstance().createWeight(searcher,flags);
    return new SpanQueryWeight(sim,w);
  }

  @Override
  public int hashCode() {
    // Only the span is hashed. Equal queries always have equal spans, so the hash agrees with
    // equals even though boost and mode are left out.
    return span.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof SpanQuery) {
      SpanQuery o = (SpanQuery)other;
      return getBoost()==o.getBoost() && mode==o.mode && span.equals(o.span);
    }
    return false;
  }

  @Override
  public String toString(String defaultField) {
    StringBuilder buffer = new StringBuilder();
    buffer.append(getField()).append(':');
    if (mode==ScoreMode.CONSTANT) {
      buffer.append("constant(");
      buffer.append(span);
      buffer.append(')');
    } else {
      buffer.append(span);
    }
    TermUtils.boost(buffer,getBoost());
    return buffer.toString();
  }

  private class SpanQueryWeight extends FieldWeight {
    private final SimScorer sim;
    private final SpanWeight spanWeight;
    private final Explanation idf;
    private float queryNorm = 1F;
    private float queryBoost = 1F;

    public SpanQueryWeight(SimScorer sim, SpanWeight spanWeight) throws IOException {
      super(SpanQuery.this);
      this.sim = sim;
      this.spanWeight = spanWeight;
      // The idf is computed once per weight and reused by normalization, scoring and explanations.
      this.idf = sim.idf(spanWeight);
    }

    @Override
    public float getValueForNormalization() {
      return sim.getValueForNormalization(spanWeight,idf,SpanQuery.this.getBoost());
    }

    @Override
    public void normalize(float norm, float topLevelBoost) {
      this.queryNorm = norm;
      // Combines this query's boost with the enclosing boost, e.g. 2 and 0.5 give 1.
      this.queryBoost = SpanQuery.this.getBoost() * topLevelBoost;
      float spanValue = spanWeight.getValueForSpanNormalization();
      // The span weight is normalized by the reciprocal of its own span value, so a value of 4
      // passes 0.25. Weight boost 1 and the query-level norm and boost are passed along with it.
      spanWeight.normalize(1/spanValue,1F,norm,queryBoost);
    }

    @Override
    public SpanScorer scorer(LeafReaderContext segment, Bits acceptDocs) throws IOException {
      // A segment where no document is accepted gets no scorer, and its postings are never opened.
      if (acceptDocs instanceof Bits.MatchNoBits) return null;
      // Payloads are requested from the postings so the span enumeration can read them.
      int postingsFlags = PostingsEnum.PAYLOADS;
      SpanEnum spans = spanWeight.spans(segment,acceptDocs,postingsFlags);
      if (spans!=null) {
        float weight = sim.getWeight(idf,queryNorm,queryBoost);
        return sim.scorer(sim.getNormValues(segment.reader()),spans,weight);
      }
      return null;
    }

    @Override
    protected Explanation explainDoc(LeafReaderContext segment, int doc) throws IOException {
      // The scorer is built with no accept filter. If advance lands past doc, the document does
      // not match.
      SpanScorer scorer = scorer(segment,null);
      if (scorer!=null && scorer.advance(doc)==doc) {
        Explanation queryNorm = Explanation.match(this.queryNorm,"queryNorm");
        Explanation queryBoost = TermUtils.explainBoost(this.queryBoost);
        return scorer.explain(span,idf,queryNorm,queryBoost);
      }
      return Explanation.noMatch(
          String.format("weight(%s:%s)",SpanQuery.this.getField(),span.toString()),
          Explanation.noMatch("no matching phrase")
      );
    }

  }
}
