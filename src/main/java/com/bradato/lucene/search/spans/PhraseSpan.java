/*
 * Combines child spans into one span query whose matching mode comes from onear, maxSlop and
 * minimum: an exact phrase, an ordered match within a distance, an unordered match within a
 * distance, or a match needing only some of the children. weight builds a PhraseSpanWeight from
 * the child weights that exist and keeps it only when at least minimum children survive. That
 * weight's spans method, or the in-memory spans overload, collects child iterators and hands them
 * to the private spans method, which picks the enumerator for the mode. The fields are serialized
 * in a fixed order that readExternal and writeExternal both keep.
 */
package com.bradato.lucene.search.spans;

import com.bradato.lucene.document.highlight.vector.SpanHighlighter;
import com.bradato.lucene.index.memory.DocumentIndexReader;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.relevancy.ScoreTable;
import com.bradato.lucene.search.relevancy.ScoreTableType;
import com.bradato.lucene.search.relevancy.ScoringModel;
import com.bradato.lucene.search.trigger.ConjunctionTrigger;
import com.bradato.lucene.search.trigger.FalseTrigger;
import com.bradato.lucene.search.trigger.QueryTrigger;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.Bits;

public class PhraseSpan extends Span {

  // default proximity scoring table.  Zero = off
  private static final ScoreTable PROXIMITY_OFF = new ScoreTable(ScoreTableType.PROXIMITY, new float[0], 1.0f, 1.0f);

  private Span[] spans = EMPTY_ARRAY;
  private int maxSlop = 0;
  private boolean onear = true;
  private int minimum = 0;

  public PhraseSpan() {
  }

  public PhraseSpan(Span[] spans, float boost) {
    this(spans, 0, 0, true, boost);
  }

  public PhraseSpan(List<Span> spans, int maxSlop, int minimum, boolean onear, float boost) {
    this(spans.toArray(EMPTY_ARRAY), maxSlop, minimum, onear, boost);
  }

  public PhraseSpan(Span[] spans, int maxSlop, boolean onear, float boost) {
    this(spans, maxSlop, 0, onear, boost);
  }

  public PhraseSpan(Span[] spans, int maxSlop, int minimum, boolean onear, float boost) {
    super(boost);
    // A minimum below 1 means all children are required; larger values are capped at the child
    // count, so 5 with 3 children becomes 3.
    this.minimum = minimum < 1 ? spans.length : Math.min(minimum, spans.length);
    this.spans = spans;
    this.onear = onear;

    // Any negative slop, or Integer.MAX_VALUE, is stored as Integer.MAX_VALUE, meaning no distance
    // limit.
    if (maxSlop > -1 && maxSlop < Integer.MAX_VALUE) {
      this.maxSlop = maxSlop;
    } else {
      this.maxSlop = Integer.MAX_VALUE;
    }
  }

  @Override
  public void extractTerms(BradatoQuery.ScoreTermCollector collector) throws IOException {
    for (Span span : spans) {
      span.extractTerms(collector);
    }
  }

  @Override
  public int maxSlop() {
    // Reports the largest slop in the tree, so a nested child with a wider slop wins over this
    // node's own.
    return Math.max(maxSlop, maxSlop(spans));
  }

  @Override
  public int size() {
    return size(spans);
  }

  @Override
  public Span rewrite(IndexReader reader) throws IOException {
    Span[] rewrite = rewrite(reader, spans);
    // A new node is built only when some child was rewritten, and the mode settings carry over
    // unchanged.
    return (spans != rewrite) ? new PhraseSpan(rewrite, maxSlop, minimum, onear, boost) : this;
  }

  @Override
  public SpanWeight weight(SpanQuery query, SimScorer sim, IndexSearcher searcher) throws IOException {
    SpanWeight weights[] = new SpanWeight[spans.length];
    int count = 0;
    // Children whose weight is null drop out, and the survivors are packed to the front of the
    // array.
    for (Span span : spans) {
      SpanWeight w = span.weight(query, sim, searcher);
      if (w != null) {
        weights[count] = w;
        count++;
      }
    }
    // Too few survivors to ever reach minimum means no document can match, so null is returned.
    return (count < minimum) ? null : new PhraseSpanWeight(query, searcher, weights, count);
  }

  private final class PhraseSpanWeight extends SpanWeight {
    private final SpanWeight weights[];
    private final ScoreTable ordered;
    private final ScoreTable unordered;

    public PhraseSpanWeight(SpanQuery query, IndexSearcher searcher, SpanWeight weights[], int length) {

      // Proximity tables come from the searcher's similarity only when a slop is set; an exact
      // phrase scores no proximity.
      if (maxSlop != 0) {
        ordered = ScoringModel.getOrderedProximity(searcher.getSimilarity(true));
        unordered = ScoringModel.getUnorderedProximity(searcher.getSimilarity(true));
      } else {
        ordered = PROXIMITY_OFF;
        unordered = PROXIMITY_OFF;
      }
      // Trims the packed array to the surviving children so later loops skip the empty slots.
      this.weights = (weights.length != length) ? Arrays.copyOf(weights, length) : weights;

    }

    @Override
    public Explanation explainIDF(SimScorer sim) throws IOException {
      Explanation[] details = new Explanation[weights.length];
      int count = 0;
      // Children with no IDF explanation are left out, and count tells phraseIdf how many are
      // valid.
      for (SpanWeight span : weights) {
        details[count] = span.explainIDF(sim);
        if (details[count] != null) {
          count++;
        }
      }
      return sim.phraseIdf(details, count);
    }

    @Override
    public float getValueForNormalization() {
      // Sums the children's values and scales the sum by the square of this node's boost.
      float value = weights[0].getValueForNormalization();
      for (int i = 1; i < weights.length; i++) {
        value += weights[i].getValueForNormalization();
      }
      return value * boost * boost;
    }

    @Override
    public float getValueForSpanNormalization() {
      float value = weights[0].getValueForSpanNormalization();
      for (int i = 1; i < weights.length; i++) {
        value += weights[i].getValueForSpanNormalization();
      }
      // Divides by the number of declared children, not the surviving ones, so dropped children
      // still lower the average.
      return value / spans.length;
    }

    @Override
    public void normalize(float spanNorm, float spanBoost, float queryNorm, float topLevelBoost) {
      for (SpanWeight span : weights) {
        // Each child gets an equal share of this node's boost times spanBoost, and the top-level
        // boost is multiplied by boost as it goes down.
        span.normalize(spanNorm, (boost * spanBoost) / spans.length, queryNorm, topLevelBoost * boost);
      }
    }

    @Override
    public SpanEnum spans(LeafReaderContext reader, Bits acceptDocs, int flags) throws IOException {
      SpanEnum iters[] = new SpanEnum[spans.length];
      int count = 0;
      for (int i = 0; i < weights.length; i++) {
        SpanEnum iter = weights[i].spans(reader, acceptDocs, flags);
        if (iter != null) {
          iters[count] = iter;
          count++;
        }
      }
      // coordSize is the declared child count, which stays the same when some children have no
      // iterator in this segment.
      return PhraseSpan.this.spans(setLength(iters, count), iters.length, flags, ordered, unordered);
    }

  }

  private SpanEnum spans(SpanEnum[] iters, int coordSize, int flags, ScoreTable ordered, ScoreTable unordered) throws IOException {
    if (iters.length < minimum)
      return null;
    // This holds only for a phrase with exactly one child, since minimum never exceeds coordSize;
    // that child's iterator is then used as is.
    if (iters.length == 1 && minimum == coordSize) {
      return iters[0];
    }
    if (onear && maxSlop == 0) {
      // exact phrase
      SpanEnum span = iters[0];
      // Nests the pairs to the left: iterators a, b, c become TupleEnum(TupleEnum(a, b), c).
      for (int i = 1; i < iters.length; i++) {
        span = new TupleEnum(span, iters[i]);
      }
      return span;
    } else if (onear) {
      return new LongPhraseEnum(iters, maxSlop, ordered, coordSize);
    } else if (minimum == iters.length) {
      return new NearSpanEnum(iters, maxSlop, ordered, unordered, coordSize);
    } else {
      return new NearMinimumEnum(iters, maxSlop, minimum, ordered, unordered, coordSize);
    }
  }

  @Override
  public SpanEnum spans(DocumentIndexReader reader, float weight) throws IOException {
    SpanEnum s[] = new SpanEnum[spans.length];
    int count = 0;
    for (int i = 0; i < spans.length; i++) {
      // Each child is scaled by this node's boost before its iterator is built.
      SpanEnum se = spans[i].spans(reader, weight * boost);
      if (se != null) {
        s[count] = se;
        count++;
      }
    }
    // In-memory matching passes proximity tables that are off, so the result does not depend on
    // proximity scoring.
    return spans(setLength(s, count), s.length, 120, PROXIMITY_OFF, PROXIMITY_OFF);
  }

  @Override
  public void extractTerms(SpanHighlighter highlighter) {
    highlighter.extractTerms(spans);
  }

  @Override
  public QueryTrigger toQueryTrigger(String fieldName) {
    if (spans.length == 0) {
      return FalseTrigger.getInstance();
    } else if (spans.length == 1) {
      return spans[0].toQueryTrigger(fieldName);
    } else if (onear || minimum != spans.length || maxSlop != Integer.MAX_VALUE) {
      return super.toQueryTrigger(fieldName);
    } else {
      QueryTrigger[] triggers = new QueryTrigger[spans.length];
      for (int i = 0; i < spans.length; i++) {
        triggers[i] = spans[i].toQueryTrigger(fieldName);
      }
      return new ConjunctionTrigger(triggers);
    }
  }

  @Override
  public int hashCode() {
    // Hashes only the children; objects that are equal always have equal children, so this stays
    // consistent with equals.
    return Arrays.hashCode(spans);
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof PhraseSpan && super.equals(other)) {
      PhraseSpan o = (PhraseSpan) other;
      return onear == o.onear
              && maxSlop == o.maxSlop
              && Arrays.equals(spans, o.spans)
              && minimum == o.minimum;
    }
    return false;
  }

  public String toString() {
    StringBuilder buffer = new StringBuilder();
    if (onear && maxSlop == 0) {
      buffer.append("phrase(");
      toString(buffer, spans);
    } else if (onear) {
      buffer.append("onear(");
      toString(buffer, spans);
      buffer.append(", distance=").append(maxSlop);
    } else if (maxSlop < Integer.MAX_VALUE) {
      buffer.append("near(");
      toString(buffer, spans);
      buffer.append(", distance=").append(maxSlop);
    } else {
      buffer.append("and(");
      toString(buffer, spans);
    }
    // The minimum is printed only when it is lower than the child count, since all children
    // required is the default.
    if (minimum != spans.length) {
      buffer.append(", minimum=").append(minimum);
    }
    return buffer.append(')').toString();
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
    // Reads fields in the exact order writeExternal writes them: the superclass state, minimum,
    // maxSlop, onear, the child count, then each child.
    minimum = in.readInt();
    maxSlop = in.readInt();
    onear = in.readBoolean();
    spans = new Span[in.readInt()];
    for (int i = 0; i < spans.length; i++) {
      spans[i] = (Span) in.readObject();
    }
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    out.writeInt(minimum);
    out.writeInt(maxSlop);
    out.writeBoolean(onear);
    out.writeInt(spans.length);
    for (int i = 0; i < spans.length; i++) {
      out.writeObject(spans[i]);
    }
  }
}
