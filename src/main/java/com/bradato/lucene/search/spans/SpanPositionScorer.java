/*
 * Scores a document from the position score of the span the enumerator is on, combined with the
 * best span score found while advancing through the following spans as long as the last one read
 * has positive slop. Both values go to the SimScorer with the boost. The result is cached per
 * document so repeat score() calls do not move the spans. explain() does the same walk and keeps
 * the highest-valued span Explanation beside a position Explanation.
 */
package com.bradato.lucene.search.spans;

import java.io.IOException;

import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.search.Explanation;

/**
 * Scores a document by the position score of its current span combined with the highest span score
 * among the following spans while they have slop.
 */
public final class SpanPositionScorer extends SpanScorer {

  private int lastDoc = -1;
  private float lastScore = 0;
  
  public SpanPositionScorer(SpanEnum spans, NumericDocValues norms, SimScorer weight, float boost) throws IOException {
    super(spans, norms, weight, boost);
  }

  @Override
  public float score() throws IOException {
    if (this.lastDoc != spans.doc) {
      // Read before the loop moves the enumerator, so it describes the span current on entry.
      float posScore = spans.positionScore(0);
      int slop = spans.slop();
      float spanScore = spans.score();
      // The slop tested is that of the span just reached, so the walk stops after the first span
      // with zero slop.
      while (slop > 0 && spans.next()) {
        slop = spans.slop();
        spanScore = Math.max(spanScore, spans.score());
      }
      this.lastDoc = spans.doc;
      this.lastScore = this.weight.score(this.boost, posScore, spanScore);
    }
    return this.lastScore;
  }

  @Override
  public Explanation explain(Span span, Explanation idf, Explanation queryNorm, Explanation queryBoost) throws IOException {
    Explanation pos = Explanation.match(spans.positionScore(0), String.format("position(start=%d, end=%d, length=%d)", spans.start, spans.end, spans.length));
    Explanation freq = spans.explain();
    int slop = spans.slop();
    while (slop > 0 && spans.next()) {
      slop = spans.slop();
      Explanation spanExplain = spans.explain();
      if (spanExplain.getValue() > freq.getValue()) {
        freq = spanExplain;
      }
    }
    return weight.explain(span, this.weight.explain(this.norms, spans.doc), idf, freq, pos, queryNorm, queryBoost);
  }

}
