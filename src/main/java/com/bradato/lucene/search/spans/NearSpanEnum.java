/*
 * Matches windows that contain the current position of every sub-span, keeping one position per
 * sub-span in a NearSpanQueue ordered by position and linked through next. first() fails unless
 * every sub-span has a first position. next() then repeatedly advances the head span and pushes it
 * back into order, so each window runs from the head's start to the tail's end. A window is
 * accepted when its slop, the positions not covered by the spans, is at most maxSlop. score and
 * explain add the sub-span scores and weigh them by proximity tables that treat in-order and
 * out-of-order neighbours differently.
 */
package com.bradato.lucene.search.spans;

import com.bradato.lucene.search.relevancy.ScoreTable;

import java.io.IOException;

import org.apache.lucene.search.Explanation;

public final class NearSpanEnum extends AbstractNearEnum {
  private final int maxSlop;
  private final ScoreTable ordered;
  private final ScoreTable unordered;
  private final float coord;
  private final int distanceCoord;
  
  private int width;
  private final NearSpanQueue queue     = new NearSpanQueue();

  public NearSpanEnum(SpanEnum[] spans, ScoreTable ordered, ScoreTable unordered, int totalLength) {
    // maxSlop of Integer.MAX_VALUE accepts every window regardless of gaps.
    this(spans, Integer.MAX_VALUE, ordered, unordered, totalLength);
  }

  public NearSpanEnum(SpanEnum[] spans, int maxSlop, ScoreTable ordered, ScoreTable unordered, int totalLength) {
    super(spans, spans.length);
    this.ordered = ordered;
    this.unordered = unordered;
    this.maxSlop = maxSlop;
    this.coord = 1 / (float)(totalLength-1);
    // Counts the query positions not covered by sub-spans: a totalLength of 5 with 3 spans gives
    // 2, which addFreq adds to every distance.
    this.distanceCoord = totalLength - spans.length;
    queue.reset(spans);
    for(int i=0; i<spans.length; i++) {
      spans[i].slot = i;
    }
  }


  /**
   * Sums every queued span's position score; the queue is assumed non-empty, as after a successful
   * first().
   */
  @Override
  public float positionScore(int spanLength) {
    SpanEnum n = queue.head;
    float result = n.positionScore(spanLength);
    n = n.next;
    while(n != null) {
      result += n.positionScore(spanLength);
      n = n.next;
    }

    return result;
  }


  @Override
  public void addFreq(float value, int width) throws IOException {
    SpanEnum n = queue.head;
    int lastSlot = n.slot+1;
    int lastEnd= n.end;
    // Each step to a span that is not the next slot adds one extra unit, so an out-of-order
    // neighbour at gap k counts k+1.
    int totalDistance = width + distanceCoord;
    n = n.next;

    while(n != null) {
      int k = Math.max(0, n.start-lastEnd);
      totalDistance += n.slot == lastSlot ? k : k+1;
      lastEnd= n.end;
      lastSlot = n.slot+1;
      n = n.next;
    }

    // now pass the total distance on to all spans
    n = queue.head;
    while(n != null)  {
      n.addFreq(value, totalDistance);
      n = n.next;
    }
  }

  @Override
  public float score() throws IOException {
    SpanEnum n = queue.head;
    float score = n.score();
    int lastSlot = n.slot+1;
    int lastEnd= n.end;
    float prox = 0f;

    n = n.next;
    while(n != null) {
      score += n.score();
      int distance = Math.max(0, n.start-lastEnd);

      // Neighbours in query order are scored by the ordered table and all others by the unordered
      // table, each at the clamped gap.
      prox += n.slot == lastSlot ? ordered.score(distance) : unordered.score(distance);

      lastEnd= n.end;
      lastSlot = n.slot+1;
      n = n.next;
    }

    // With coord 0.5, summed scores of 3 and a prox of 0.8 give 1.2.
    score *= prox*coord;
    return score;
  }

  @Override
  public Explanation explain() throws IOException {
    StringBuilder buffer = new StringBuilder();

    SpanEnum n = queue.head;
    Explanation expln = n.explain();
    float score = expln.getValue();
    int lastSlot = n.slot+1;
    int lastEnd = n.end;
    float prox = 0f;
    buffer.append("(");
    buffer.append(expln.getDescription());
    n = n.next;
    while(n != null) {
      expln = n.explain();
      score += expln.getValue();
      int distance = Math.max(0, n.start-lastEnd);

      prox += n.slot == lastSlot ? ordered.score(distance) : unordered.score(distance);      

      if(n.slot != lastSlot) {
        buffer.append(" ** ");
      } else if(distance > 0) {
        buffer.append(" .. ");
      } else {
        buffer.append(" ");
      }
      buffer.append(expln.getDescription());

      lastEnd= n.end;
      lastSlot = n.slot+1;
      n = n.next;
    }

    buffer.append(")");

    score = score*prox*coord;
    return Explanation.match(score, buffer.toString());
  }

	@Override
	public void collect(OffsetCollector collector) throws IOException {
		SpanEnum n = queue.head;
		while(n != null) {
			n.collect(collector);
			n = n.next;
		}
	}

  @Override
  public int nextDocInternal() throws IOException {
    doc = queue.nextDoc();
    return doc;
  }


  @Override
  public int advanceInternal(int target) throws IOException {
    doc = queue.advance(target);
    return doc;
  }

  @Override
  public boolean first() throws IOException {
    int slop = 0;
    if(this.firstSpan.first()) {
      queue.head = queue.tail = firstSpan;
      firstSpan.next = null;
      length = firstSpan.length;
      width = firstSpan.end-firstSpan.start;

      for(int i = 1; i < spans.length; i++) {
        SpanEnum span = spans[i];
        // A sub-span with no first position, or a failed insert, means the document cannot match;
        // the queue is reset to all spans before returning false.
        if(span.first() && queue.insert(span)) {
          length += span.length;
          width += span.end-span.start;
        }
        else {
          queue.reset(spans);
          return false;
        }
      }

      start = queue.head.start;
      end = queue.tail.end;

      // For example, head start 2, tail end 9 and width 4 give a slop of 3, which exceeds a
      // maxSlop of 2 and sends the search to next().
      slop = end - start - width;
      return slop > maxSlop ? next() : true;
    }
    else {
      return false;
    }
  }

  @Override
  public boolean next() throws IOException {
    int slop = 0;
    for(;;) {
      SpanEnum n = queue.head;
      // The head's length and width are removed before it advances, because next() overwrites its
      // fields; they are added back only if it moves.
      length -= n.length;
      width -= n.end-n.start;
      // An exhausted head ends the search for this document, since every sub-span must stay in the
      // window.
      if(n.next() && queue.pushDown()) {
        length += n.length;
        width += n.end-n.start;
        start = queue.head.start;
        end = queue.tail.end;
        slop = end - start - width;
        if(slop <= maxSlop) {
          return true;
        }
      }
      else {
        return false;
      }
    }
  }
}
