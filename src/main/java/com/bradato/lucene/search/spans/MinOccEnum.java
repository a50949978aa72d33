package com.bradato.lucene.search.spans;

import java.io.IOException;

import org.apache.lucene.search.Explanation;

/**
 * Matches documents where a span occurs at least a minimum number of times. A matching document
 * has one span, from the start of the first occurrence to the end of the last, so it serves as
 * a scope filter over an unfiltered enum of the same span.
 */
public final class MinOccEnum extends SpanEnum {
  private final SpanEnum span;
  /**
   * A minOcc of 1 or less accepts every document in which the span occurs at all.
   */
  private final int minOcc;

  public MinOccEnum(final SpanEnum span, final int minOcc) {
    this.span = span;
    this.minOcc = minOcc;
  }

  @Override
  public void addFreq(final float value, final int distance) throws IOException {
    span.addFreq(value, distance);
  }

  @Override
  public float score(final float norm) {
    return span.score(norm);
  }

  @Override
  public Explanation[] explain(final Explanation norm) {
    return span.explain(norm);
  }

  @Override
  public float score() throws IOException {
    return span.score();
  }

  @Override
  public float positionScore(final int position) {
    return span.positionScore(position);
  }

  @Override
  public void collect(final OffsetCollector collector) throws IOException {
    span.collect(collector);
  }

  @Override
  public int nextDocInternal() throws IOException {
    // Documents follow the wrapped enum unchanged; the minimum is checked only in first().
    doc = span.nextDocInternal();
    return doc;
  }

  @Override
  public int advanceInternal(final int target) throws IOException {
    doc = span.advanceInternal(target);
    return doc;
  }

  /**
   * Counts every occurrence in the document, which uses up the wrapped enum.
   */
  @Override
  public boolean first() throws IOException {
    if (!span.first()) {
      return false;
    }
    // The count starts at 1 for the occurrence span.first() found.
    int count = 1;
    start = span.start;
    end = span.end;
    while (span.next()) {
      count++;
      // Min and max keep the bounds right whatever order the occurrences come in.
      start = Math.min(start, span.start);
      end = Math.max(end, span.end);
    }
    // The length is the width of the covering span, not a sum of the occurrence lengths.
    length = end - start;
    return count >= minOcc;
  }

  @Override
  public boolean next() {
    // One span per document.
    return false;
  }

  @Override
  public String toString() {
    return "MinOcc(" + span + ", " + minOcc + ")";
  }
}
