/*
 * Wraps another span so that, when the minimum occurrence count is two or more, the wrapped span's
 * enumeration is passed through a MinOccEnum and then paired with a second enumeration of the same
 * span in a ScopeFilterEnum. The in-memory document reader always gets this pairing; segment
 * readers get it only when certain flag bits are set. With a minimum below two, every enumeration
 * path delegates straight to the wrapped span. Rewriting, size, term extraction and weighting all
 * go through the wrapped span, with this span's boost folded into normalization and into the
 * per-document weight. Serialization writes the superclass state, then the wrapped span, then the
 * minimum, and reads them back in that same order.
 */
package com.bradato.lucene.search.spans;

import com.bradato.lucene.document.highlight.vector.SpanHighlighter;
import com.bradato.lucene.index.memory.DocumentIndexReader;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.relevancy.ScoringModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.Bits;

/**
 * MinOccSpan restricts spans to those contain a configurable minimal number of occurrences.
 *
 */
public class MinOccSpan extends Span {

  private Span span;
  /**
   * Defaults to 1; this value, like any value below 2, disables filtering in both spans methods.
   */
  private int  minOcc = 1;

  /**
   * For serialization
   */
  public MinOccSpan() {
  }

  public MinOccSpan(Span span, int minocc, float boost) {
    super(boost);
    this.span = span;
    this.minOcc = minocc;
  }

  /**
   * Returns a rewritten version of this span against the specified {@link IndexReader}.
   * 
   * @param reader
   *          to rewrite the span against.
   * @return a new MinOccSpan if the wrapped span was rewritten, otherwise this span
   */
  @Override
  public Span rewrite(IndexReader reader) throws IOException {
    final Span rewrite = this.span.rewrite(reader);
    // Compares by identity, so a new wrapper carrying the same minOcc and boost is built only when
    // the wrapped span returned a different object.
    return rewrite != this.span ? new MinOccSpan(rewrite, minOcc, boost) : this;
  }

  public Span getSpan() {
    return this.span;
  }

  public int getMinOccurrence() {
    return this.minOcc;
  }

  public void setMinOccurrence(int value) {
    this.minOcc = value;
  }

  @Override
  public int size() {
    return this.span.size();
  }

  @Override
  public void extractTerms(BradatoQuery.ScoreTermCollector collector) throws IOException {
    this.span.extractTerms(collector);
  }
  
  @Override
  public void extractTerms(SpanHighlighter highlighter) {
    this.span.extractTerms(highlighter);
  }

  @Override
  public SpanWeight weight(SpanQuery query, SimScorer sim, final IndexSearcher searcher) throws IOException {
    // A null weight from the wrapped span propagates as null, so no wrapper weight is created for
    // it.
    SpanWeight weight = span.weight(query, sim, searcher);

    if (weight != null) {
      return new MinOccSpanWeight(weight);
    } else {
      return null;
    }
  }

  /**
   * Adapts the wrapped span's weight, adding this span's boost during normalization and the
   * minimum-occurrence filter during enumeration.
   */
  private final class MinOccSpanWeight extends SpanWeight {

    private final SpanWeight weight;

    public MinOccSpanWeight(SpanWeight weight) {
      this.weight = weight;
    }

    @Override
    public Explanation explainIDF(SimScorer sim) throws IOException {
      return weight.explainIDF(sim);
    }

    @Override
    public float getValueForNormalization() {
      // The boost is applied squared: for example, a wrapped value of 2 with boost 3 gives 2 * 3 *
      // 3 = 18.
      return weight.getValueForNormalization() * MinOccSpan.this.boost * MinOccSpan.this.boost;
    }

    @Override
    public float getValueForSpanNormalization() {
      return weight.getValueForSpanNormalization();
    }

    @Override
    public void normalize(float spanNorm, float spanBoost, float queryNorm, float topLevelBoost) {
      // The boost multiplies both the span boost and the top-level boost passed down; with boost
      // 2, spanBoost 1.5 and topLevelBoost 1, the wrapped weight receives 3 and 2.
      weight.normalize(spanNorm, MinOccSpan.this.boost * spanBoost, queryNorm, topLevelBoost * MinOccSpan.this.boost);
    }

    @Override
    public SpanEnum spans(final LeafReaderContext reader, final Bits acceptDocs, final int flags) throws IOException {
      // A minOcc of 1, 0 or any negative value returns the wrapped enumeration unchanged.
      if (minOcc < 2) {
        return weight.spans(reader, acceptDocs, flags);
      }

      SpanEnum s = weight.spans(reader, acceptDocs, flags);
      if (s != null) {
        s = new MinOccEnum(s, minOcc);
        // Only when one of the bits in 0x38 is set is a second, fresh enumeration of the wrapped
        // weight requested and combined with the filtered one.
        if ((flags & 0x38) != 0) {
          return new ScopeFilterEnum(weight.spans(reader, acceptDocs, flags), s, ScoringModel.getPositionTable(null));
        } else {
          return s;
        }
      } else {
        return null;
      }
    }

  }

  @Override
  public SpanEnum spans(final DocumentIndexReader reader, final float weight) throws IOException {
    if (minOcc < 2) {
      // The boost is folded into the weight passed down: weight 0.5 with boost 2 becomes 1.0.
      return span.spans(reader, weight * boost);
    }

    SpanEnum s = span.spans(reader, weight * boost);
    if (s != null) {
      s = new MinOccEnum(s, minOcc);
      // Unlike the segment path, the scope filter is applied here regardless of any flags, and the
      // wrapped span is enumerated a second time to build it.
      return new ScopeFilterEnum(span.spans(reader, weight * boost), s, ScoringModel.getPositionTable(null));
    } else {
      return null;
    }
  }

  @Override
  public String toString() {
    return "MINOCC(" + span.toString() + ", minocc=" + minOcc + ")";
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Only the wrapped span is hashed, so instances differing only in minOcc or boost share a hash
    // code; this still agrees with equals.
    return this.span.hashCode();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(final Object other) {
    if (other instanceof MinOccSpan && super.equals(other)) {
      final MinOccSpan o = (MinOccSpan) other;
      return this.span.equals(o.span) && this.minOcc == o.minOcc;
    }
    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bradato.lucene.search.spans.Span#readExternal(java.io.ObjectInput)
   */
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
    // Must mirror the order in writeExternal: superclass state, then the wrapped span, then
    // minOcc.
    this.span = (Span) in.readObject();
    this.minOcc = in.readInt();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bradato.lucene.search.spans.Span#writeExternal(java.io.ObjectOutput)
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    out.writeObject(this.span);
    out.writeInt(this.minOcc);
  }

}
