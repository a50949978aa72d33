/*
 * Contract between SpanQuery's weight and a span tree. The span tree reports normalization values,
 * receives the span norm, weight boost, query norm and query boost through normalize, and then
 * produces a SpanEnum for each segment.
 */
package com.bradato.lucene.search.spans;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.util.Bits;

public abstract class SpanWeight {

  public abstract float getValueForNormalization();
  public abstract float getValueForSpanNormalization();
  public abstract Explanation explainIDF(SimScorer sim) throws IOException;

  public abstract void normalize(float spanNorm, float weightBoost, float queryNorm, float queryBoost);

  public abstract SpanEnum spans(LeafReaderContext segment, Bits acceptDocs, int flags) throws IOException;

}
