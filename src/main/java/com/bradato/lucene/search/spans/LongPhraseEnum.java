package com.bradato.lucene.search.spans;

import com.bradato.lucene.search.relevancy.ScoreTable;

import java.io.IOException;

import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Explanation;

/**
 * Ordered near match: every sub-span in query order, each starting at or after the end of the
 * one before, with at most maxSlop positions between the first start and the last end that the
 * sub-spans do not cover.
 */
public final class LongPhraseEnum extends AbstractNearEnum {
  /**
   * Slop counts positions between the first start and the last end that no sub-span covers.
   */
  private final int maxSlop;
  private final ScoreTable ordered;
  private final float coord;
  private final int distanceCoord;

  /**
   * @param spans the sub-spans in query order
   * @param maxSlop the largest number of uncovered positions
   * @param ordered the proximity table for neighbouring sub-spans
   * @param totalLength the number of phrase members, including those missing from this segment
   */
  public LongPhraseEnum(final SpanEnum[] spans, final int maxSlop, final ScoreTable ordered, final int totalLength) {
    super(spans, spans.length);
    this.maxSlop = maxSlop;
    this.ordered = ordered;
    // With totalLength 3 there are 2 neighbour pairs, so coord is 0.5 and the summed proximity
    // becomes an average over all pairs; pairs with a member missing add nothing.
    this.coord = 1 / (float) (totalLength - 1);
    // Members missing from the segment count as extra distance.
    this.distanceCoord = totalLength - spans.length;
  }

  @Override
  public float positionScore(final int spanLength) {
    float result = 0f;
    for (SpanEnum span : spans) {
      result += span.positionScore(spanLength);
    }
    return result;
  }

  @Override
  public void addFreq(final float value, final int distance) throws IOException {
    // Total distance is the passed distance, plus the missing members, plus the gaps between
    // neighbours. Sub-spans at [0,1) and [3,4) with no member missing give 2.
    int totalDistance = distance + distanceCoord;
    for (int i = 1; i < spans.length; i++) {
      totalDistance += spans[i].start - spans[i - 1].end;
    }
    for (SpanEnum span : spans) {
      span.addFreq(value, totalDistance);
    }
  }

  @Override
  public float score() throws IOException {
    float score = firstSpan.score();
    float prox = 0f;
    for (int i = 1; i < spans.length; i++) {
      score += spans[i].score();
      prox += ordered.score(spans[i].start - spans[i - 1].end);
    }
    // Sub-span scores are summed, then weighted by proximity and coord.
    return score * prox * coord;
  }

  @Override
  public Explanation explain() throws IOException {
    final StringBuilder buffer = new StringBuilder();
    Explanation e = firstSpan.explain();
    float score = e.getValue();
    float prox = 0f;
    buffer.append('"').append(e.getDescription());
    for (int i = 1; i < spans.length; i++) {
      e = spans[i].explain();
      score += e.getValue();
      final int distance = spans[i].start - spans[i - 1].end;
      prox += ordered.score(distance);
      // " .. " marks a gap between neighbours, a plain space marks adjacent ones.
      buffer.append(distance > 0 ? " .. " : " ").append(e.getDescription());
    }
    buffer.append('"');
    return Explanation.match(score * prox * coord, buffer.toString());
  }

  @Override
  public void collect(final OffsetCollector collector) throws IOException {
    for (SpanEnum span : spans) {
      span.collect(collector);
    }
  }

  @Override
  public int nextDocInternal() throws IOException {
    // The first sub-span proposes a document, and align makes the others agree or moves the target
    // on.
    doc = align(firstSpan.nextDocInternal());
    return doc;
  }

  @Override
  public int advanceInternal(final int target) throws IOException {
    doc = align(firstSpan.advanceInternal(target));
    return doc;
  }

  /**
   * Moves every sub-span to the first document, at or after target, that all of them contain.
   */
  private int align(int target) throws IOException {
    int i = 0;
    // The loop ends when every sub-span sits on target, or when one runs out of documents.
    while (target != DocIdSetIterator.NO_MORE_DOCS && i < spans.length) {
      final SpanEnum span = spans[i];
      // A sub-span already at or past the target is not moved.
      final int d = span.doc < target ? span.advanceInternal(target) : span.doc;
      if (d == target) {
        i++;
      } else {
        // A sub-span passed the target, so the others must catch up with it.
        target = d;
        i = 0;
      }
    }
    return target;
  }

  @Override
  public boolean first() throws IOException {
    // A sub-span with no position in the document means the document has no match.
    for (SpanEnum span : spans) {
      if (!span.first()) {
        return false;
      }
    }
    return match();
  }

  @Override
  public boolean next() throws IOException {
    // Only the first sub-span moves here; match pushes the others after it.
    return firstSpan.next() && match();
  }

  /**
   * Puts each sub-span at its first position after the one before it. For a given first span
   * this gives the earliest end, so when the slop is too large only moving the first span on
   * can help.
   */
  private boolean match() throws IOException {
    for (;;) {
      int width = firstSpan.end - firstSpan.start;
      int spanLength = firstSpan.length;
      for (int i = 1; i < spans.length; i++) {
        final SpanEnum span = spans[i];
        // Each sub-span must start at or after the end of the one before it, so it is moved until
        // it does.
        while (span.start < spans[i - 1].end) {
          if (!span.next()) {
            return false;
          }
        }
        width += span.end - span.start;
        spanLength += span.length;
      }
      start = firstSpan.start;
      end = spans[spans.length - 1].end;
      length = spanLength;
      // Uncovered positions are the whole width minus the covered widths, e.g. [0,1) and [3,4)
      // give 4 - 0 - 2 = 2.
      if (end - start - width <= maxSlop) {
        return true;
      }
      if (!firstSpan.next()) {
        return false;
      }
    }
  }
}
