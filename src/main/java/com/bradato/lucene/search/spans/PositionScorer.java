package com.bradato.lucene.search.spans;

import java.io.IOException;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;

/**
 * Scores span matches from position and proximity credit alone, leaving out IDF and field norms:
 * idf, norm values and norm explanations are null, and norm always returns 1. The query weight is
 * queryNorm times queryBoost, and a match scores (pos times posWeight plus freq) times that
 * weight. explain rebuilds the same sum and product as an Explanation tree.
 */
public class PositionScorer extends SimScorer {
  private final IndexSearcher searcher;
  private final float posWeight;
  private final long maxDoc;

  public PositionScorer(IndexSearcher searcher, SpanQuery query) throws IOException {
    super(query.getField());
    this.searcher = searcher;
    // The position weight is fixed at 1, so position and frequency credit count equally.
    this.posWeight = 1;
    this.maxDoc = searcher.collectionStatistics(field).maxDoc();
  }

  @Override
  public long maxDoc() {
    return maxDoc;
  }

  @Override
  public long docFreq(TermSpan term, TermContext context) throws IOException {
    return searcher.termStatistics(term.term(), context).docFreq();
  }

  @Override
  public Explanation idf(TermSpan term, TermContext context) {
    return null;
  }

  @Override
  public float getValueForNormalization(SpanWeight weight, Explanation idf, float boost) {
    // With no IDF, the normalization value depends only on the boost: a boost of 2 gives 4.
    return boost * boost;
  }

  @Override
  public NumericDocValues getNormValues(LeafReader reader) throws IOException {
    return null;
  }

  @Override
  public SpanScorer scorer(NumericDocValues norms, SpanEnum spans, float boost) throws IOException {
    return new SpanPositionScorer(spans, norms, this, boost);
  }

  @Override
  public float norm(NumericDocValues norms, int doc) {
    return 1.0f;
  }

  @Override
  public Explanation explain(NumericDocValues norms, int doc) {
    return null;
  }

  @Override
  public float getWeight(Explanation idf, float queryNorm, float queryBoost) {
    return queryNorm * queryBoost;
  }

  @Override
  public float score(float weight, float pos, float freq) {
    // For example, pos 0.5, freq 2 and weight 3 give (0.5 + 2) * 3 = 7.5.
    float score = pos * posWeight + freq;
    return score * weight;
  }

  @Override
  public Explanation explain(Span span, Explanation fieldNorm, Explanation idf, Explanation freq, Explanation pos, Explanation queryNorm, Explanation queryBoost) {

    // Rescales the position part by posWeight so the explanation matches what score computes.
    pos = Explanation.match(pos.getValue() * posWeight, pos.getDescription(), pos.getDetails());

    Explanation spanWeight = TermUtils.sumOf("spanWeight()", pos, freq);
    Explanation queryWeight = TermUtils.productOf("queryWeight()", queryBoost, queryNorm);
    String description = String.format("weight(%s:%s)", field, span.toString());

    // A query weight of exactly 1 changes nothing, so it is left out of the product to keep the
    // explanation short.
    if (queryWeight.getValue() == 1) {
      return TermUtils.productOf(description, spanWeight);
    }
    return TermUtils.productOf(description, queryWeight, spanWeight);
  }
}
