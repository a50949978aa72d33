/*
 * Scores a document from its spans so that disjoint spans add up while a run of overlapping spans
 * counts only the best score in it. score() starts at the span the enumerator is on and advances
 * with next() until that returns false. It then passes the sum as the frequency to the SimScorer,
 * together with the document's norm, and caches the result by document number so repeat calls do
 * not move the spans. explain() repeats the same walk and keeps one Explanation for each span it
 * counts.
 */
package com.bradato.lucene.search.spans;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.search.Explanation;

/**
 * Scores spans by strength instead of position.  That is, separate spans get added together but overlapping
 * spans use the higher scoring span for that overlapping region.
 */
public final class SpanOverlapScorer extends SpanScorer {

  /**
   * Document whose score is held in lastDocScore; starts at -1 so the first call computes a score.
   */
  private int lastDoc = -1;
  private float lastDocScore = 0;
  
  public SpanOverlapScorer(SpanEnum spans, NumericDocValues norms, SimScorer weight, float boost) throws IOException {
    super(spans, norms, weight, boost);
  }

  /* (non-Javadoc)
   * @see com.bradato.lucene.search.spans.SpanScorer#score()
   */
  @Override
  public float score() throws IOException {
    if (this.lastDoc != spans.doc) {
      float lastScore = spans.score();
      float freq = lastScore;
      int lastEnd = spans.end;
      while (spans.next()) {
        float spanScore = spans.score();
        // Example: spans [0,3) scoring 2, [1,4) scoring 5 and [5,6) scoring 1 give 2, then
        // 2+(5-2)=5 with lastEnd 4, then 5+1=6. An overlapping span with a lower score adds
        // nothing and does not extend lastEnd.
        if (spans.start < lastEnd) {
          if (spanScore > lastScore) {
            freq += (spanScore - lastScore);
            lastEnd = Math.max(spans.end, lastEnd);
            lastScore = spanScore;
          }
        } else {
          freq += spanScore;
          lastScore = spanScore;
          lastEnd = spans.end;
        }
      }
      this.lastDoc = spans.doc;
      this.lastDocScore = this.weight.score(this.boost, this.weight.norm(this.norms, this.lastDoc), freq);
    }
    return this.lastDocScore;
  }

  @Override
  public Explanation explain(Span span, Explanation idf, Explanation queryNorm, Explanation queryBoost) throws IOException {
      ArrayList<Explanation> details = new ArrayList<Explanation>();
      Explanation firstExplain = spans.explain();
      float freqScore = firstExplain.getValue();
      float lastScore = firstExplain.getValue();
      details.add(firstExplain);
      
      int lastEnd = spans.end;
      while (spans.next()) {
        Explanation spanExplain = spans.explain();
        if (spans.start < lastEnd) {
          if (spanExplain.getValue() > lastScore) {
            freqScore += spanExplain.getValue() - lastScore;
            // The higher overlapping span replaces the detail counted last, which matches the
            // difference added to freqScore.
            details.remove(details.size() - 1);
            details.add(spanExplain);
            lastScore = spanExplain.getValue();
            lastEnd = Math.max(spans.end, lastEnd);
          }
        } else {
          freqScore += spanExplain.getValue();
          details.add(spanExplain);
          lastEnd = spans.end;
          lastScore = spanExplain.getValue();
        }
      }
      Explanation freq = Explanation.match(freqScore, "freq(), sum of:", details);
      
      return this.weight.explain(span, this.weight.explain(this.norms, spans.doc), idf, freq, null, queryNorm, queryBoost);
  }

}
