/*
 * Finds windows in a document where at least `minimum` of the sub-spans occur within maxSlop of
 * one another, and scores each window by proximity. Document-level iteration uses DocSpanQueue,
 * skipping documents where fewer than `minimum` sub-spans match. first() then loads every
 * non-empty sub-span of that document into a position-ordered NearSpanQueue linked through next,
 * and reinit takes the first `minimum` spans as the window. next() grows the window one span at a
 * time, then advances the head span or drops it when it is exhausted. score, explain, addFreq and
 * collect all walk only the first queueIndex spans from the head, so they are valid only after
 * first() or next() has returned true.
 */
package com.bradato.lucene.search.spans;

import com.bradato.lucene.search.relevancy.ScoreTable;

import java.io.IOException;

import org.apache.lucene.search.Explanation;

public final class NearMinimumEnum extends AbstractNearEnum {
  private final int maxSlop;
  private final SpanEnum[] spans;

  private final ScoreTable ordered;
  private final ScoreTable unordered;

  private final int minimum;
  private int width;

  /**
   * The last span currently inside the window.
   */
  private SpanEnum    cursor    = null;
  /**
   * Number of sub-spans still in the position queue.
   */
  private int         queueSize = 0;
  /**
   * Number of spans in the current window, counted from the head.
   */
  private int         queueIndex = 0;
  private final NearSpanQueue queue     = new NearSpanQueue();
  private final DocSpanQueue docQueue;
  private DocSpanQueue.Entry root;

  private final float coord;
  private final int distanceCoord;

  /**
   * Bounds of the last window returned, used to keep windows from moving backwards.
   */
  private int lastSpanStart = -1;
  private int lastSpanEnd = -1;


  public NearMinimumEnum(SpanEnum[] spans, int maxSlop, int minimum, ScoreTable ordered, ScoreTable unordered, int totalLength) {
    super(spans, spans.length);
    this.minimum = minimum;
    this.ordered = ordered;
    this.unordered = unordered;
    // With totalLength 3, coord is 0.5.
    this.coord = 1 / (float)(totalLength-1);
    // addFreq subtracts the window size, so every query term missing from the window adds one unit
    // of distance.
    this.distanceCoord = totalLength;

    this.docQueue = new DocSpanQueue(spans, spans.length);

    for(int i=0; i<spans.length; i++) {
      // Slots record query order; a span whose slot is one past the previous span's slot counts as
      // in order.
      spans[i].slot = i;
    }

    this.maxSlop = maxSlop;
    this.spans = spans;
  }


  @Override
  public float positionScore(int spanLength) {
    SpanEnum first = queue.head;
    float result = first.positionScore(spanLength);
    SpanEnum n = first.next;
    for(int i = 1; i<queueIndex; i++) {
      result += n.positionScore(spanLength);
      n = n.next;
    }

    return result;
  }

  @Override
  public Explanation explain() throws IOException {
    SpanEnum first = queue.head;
    // A one-span window has no gaps, so its score is scaled by the unordered table at distance 2.
    if(queueIndex == 1) {
      Explanation expln = first.explain();
      return Explanation.match(expln.getValue()*unordered.score(2)*coord, expln.getDescription());
    }


    StringBuilder buffer = new StringBuilder();
    Explanation expln = first.explain();
    float score = expln.getValue();
    int lastSlot = first.slot+1;
    int lastEnd = first.end;
    float prox = 0f;
    buffer.append("(");
    buffer.append(expln.getDescription());
    SpanEnum n = first.next;
    for(int i = 1; i<queueIndex; i++) {
      expln = n.explain();
      score += expln.getValue();

      // The gap is clamped at 0 for overlapping spans. A previous span in slot 0 ending at 5 and a
      // span in slot 1 starting at 7 score ordered.score(2).
      int distance = Math.max(0, n.start-lastEnd);
      prox += n.slot == lastSlot ? ordered.score(distance) : unordered.score(distance);

      // " ** " marks an out-of-order step, " .. " an in-order step with a gap, and a plain space
      // adjacent in-order spans.
      if(n.slot != lastSlot) {
        buffer.append(" ** ");
      } else if(distance > 0) {
        buffer.append(" .. ");
      } else {
        buffer.append(" ");
      }
      buffer.append(expln.getDescription());

      lastEnd = n.end;
      lastSlot = n.slot+1;
      n = n.next;
    }
    buffer.append(")");
    return Explanation.match(score*prox*coord, buffer.toString());
  }

  @Override
  public void addFreq(float value, int width) throws IOException {
    SpanEnum first = queue.head;
    int lastSlot = first.slot+1;
    int lastEnd= first.end;
    // Each out-of-order step below adds one extra unit. Example: distanceCoord 3 and a window of
    // slots 0 and 1 with a gap of 3 give width + 3 - 2 + 3 = width + 4.
    int totalDistance = width + distanceCoord - queueIndex;
    SpanEnum n = first.next;

    for(int i = 1; i<queueIndex; i++) {
      int k = Math.max(0, n.start-lastEnd);
      totalDistance += n.slot == lastSlot ? k : k+1;
      lastEnd = n.end;
      lastSlot = n.slot+1;
      n = n.next;
    }

    // now pass the total distance on to every span in use
    n = first;
    for(int i = 0; i < queueIndex; i++) {
      n.addFreq(value, totalDistance);
      n = n.next;
    }
  }

  @Override
  public float score() throws IOException {
    SpanEnum first = queue.head;
    if(queueIndex == 1) {
      return first.score()*unordered.score(2)*coord;
    }

    float score = first.score();
    int lastSlot = first.slot+1;
    int lastEnd = first.end;
    float prox = 0f;

    SpanEnum n = first.next;
    for(int i = 1; i<queueIndex; i++) {
      score += n.score();
      int distance = Math.max(0, n.start-lastEnd);

      prox += n.slot == lastSlot ? ordered.score(distance) : unordered.score(distance);

      lastEnd = n.end;
      lastSlot = n.slot+1;
      n = n.next;
    }

    return score*prox*coord;
  }

  @Override
  public void collect(OffsetCollector collector) throws IOException {
    SpanEnum n = queue.head;
    for(int i = 0; i<queueIndex; i++) {
      n.collect(collector);
      n = n.next;
    }
  }

  @Override
  public int nextDocInternal() throws IOException {
    root = docQueue.nextDoc();
    // Keeps jumping to the document of root.nextDoc until a document has at least `minimum`
    // matching sub-spans.
    while(root.size < minimum) {
      // too few sub-spans in this document, advance to the next candidate
      root = docQueue.advance(root.nextDoc.span.doc);
    }
    doc = root.span.doc;
    return doc;
  }

  @Override
  public int advanceInternal(int target) throws IOException {
    root = docQueue.advance(target);
    while(root.size < minimum) {
      // too few sub-spans in this document, advance to the next candidate
      root = docQueue.advance(root.nextDoc.span.doc);
    }
    doc = root.span.doc;
    return doc;
  }

  @Override
  public boolean first() throws IOException {
    queueSize = 0;
    DocSpanQueue.Entry n = root;
    // first, initialize all spans
    // using doc queue knowledge to avoid any that are empty
    while(n != null) {
      SpanEnum span = n.span;
      // Only spans that have a first position, and whose insert succeeds, are counted in
      // queueSize.
      if(span.first()) {
        if(queueSize == 0) {
          queue.head = queue.tail = span;
          span.next = null;
          queueSize = 1;
        } else if(queue.insert(span)) {
          queueSize++;
        }
      }
      n = n.nextSpan;
    }

    // Fewer than `minimum` non-empty sub-spans in this document means no window can match.
    if(queueSize < minimum) {
      return false;
    }

    // now initialize the iterator, then begin
    reinit();

    // Slop counts the positions between spans: windows [2,4) and [6,7) give 7 - 2 - 3 = 2.
    int slop = end - start - width;
    lastSpanStart = start;
    lastSpanEnd = end;
    return slop > maxSlop ? next() : true;
  }

  /**
   * Resets the window to the first `minimum` spans from the head, taking start from the head and
   * end from the last of them.
   */
  private void reinit() {
    cursor = queue.head;
    this.start = cursor.start;
    this.end = cursor.end;
    this.length = cursor.length;
    this.width = cursor.end-cursor.start;
    for(int i = 1; i < minimum; i++) {
      cursor = cursor.next;
      this.length += cursor.length;
      this.width += cursor.end-cursor.start;
      this.end = cursor.end;
    }

    queueIndex = minimum;
  }

  @Override
  public boolean next() throws IOException {
    int slop = 0;
    boolean nextBackwards = false;

    // start w/ min
    for(;;) {
      // The window is grown before the head is advanced, so every window size from `minimum` up to
      // queueSize is tried at the current head.
      if(queueIndex < queueSize) {
        // just extend there
        cursor = cursor.next;
        queueIndex++;
        this.length += cursor.length;
        this.width += cursor.end-cursor.start;
        this.end = cursor.end;
      }
      else {
        // try to advance head
        if(queue.head.next() && queue.pushDown()) {
          // will be at min
          reinit();
        }
        else {
          // bail if only the minimum number of spans is left
          if(queueSize == minimum) {
            return false;
          }
          else {
            // head span is exhausted, drop it and continue with the rest
            queue.head = queue.head.next;
            queueSize--;
            reinit();
          }

        }
      }

      slop = this.end - this.start - this.width;
      // Rejects a window that starts earlier, or starts at the same place and ends earlier, than
      // the last one returned: after [3,8), a candidate [3,6) is skipped.
      nextBackwards = this.start < lastSpanStart || (this.start == lastSpanStart && this.end < lastSpanEnd);
      if(!nextBackwards && slop <= maxSlop) {
        break;
      }
    }

    lastSpanStart = this.start;
    lastSpanEnd = this.end;
    return true;
  }
}
