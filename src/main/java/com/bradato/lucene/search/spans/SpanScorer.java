/*
 * Adapts a SpanEnum to Lucene's Scorer. Iteration is delegated to the span enumeration, and
 * scoring calls the SimScorer with norm and frequency fixed at 1. As a result, every matching
 * document gets the same value for a given boost.
 */
package com.bradato.lucene.search.spans;

import java.io.IOException;

import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Scorer;

public class SpanScorer  extends Scorer {
  protected final SpanEnum spans;
  protected final SimScorer weight;
  protected final NumericDocValues norms;
  protected final float boost;

  public SpanScorer(SpanEnum spans, NumericDocValues norms, SimScorer weight, float boost) throws IOException {
    // No Weight is passed to the base Scorer.
    super(null);
    this.spans = spans;
    this.weight = weight;
    this.norms = norms;
    this.boost = boost;
  }

  @Override
  public long cost() {
    return spans.cost();
  }

  @Override
  public final int docID() {
    return spans.doc;
  }

  @Override
  public final int freq() {
    return 1;
  }

  @Override
  public final int nextDoc() throws IOException {
    return spans.nextDoc();
  }

  @Override
  public final int advance(int target) throws IOException {
    return spans.advance(target);
  }

  @Override
  public float score() throws IOException {
    // With TFIDFScorer.score this comes out as tf(1) times boost.
    return weight.score(boost,1F,1F);
  }

  public Explanation explain(Span span, Explanation idf, Explanation queryNorm, Explanation queryBoost) throws IOException {
    // The field norm is explained from the norms at the current span document; frequency and
    // position explanations are passed as null.
    return weight.explain(span,weight.explain(norms,spans.doc),idf,null,null,queryNorm,queryBoost);
  }
}
