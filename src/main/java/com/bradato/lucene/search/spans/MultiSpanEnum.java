/*
 * Merges several span enumerations using two singly linked lists. The first is a DocNode chain
 * kept sorted by each enum's current document. The second runs through the enums' own next fields,
 * holds those positioned on the current document, and is ordered by start, end and slot. Moving to
 * another document advances the head of the document chain and reinserts it until the head reaches
 * a new document; first() then gathers every enum on that document into the span chain, and next()
 * advances the head span until the merged start or end changes. addFreq, score(), explain() and
 * collect walk the run of enums sharing the head's start and end, while freq() sums over the whole
 * span chain.
 */
package com.bradato.lucene.search.spans;

import java.io.IOException;

import org.apache.lucene.search.Explanation;

/**
 * Merges several span enums into one, ordered by document and then by span position and slot.
 */
public final class MultiSpanEnum extends SpanEnum {

  private static final class DocNode {
    
    public final SpanEnum span;
    public DocNode next;
    
    public DocNode(SpanEnum span) {
      this.span = span;
    }

  }

  /**
   * The caller's array is held as given; only the first count entries are used, and the
   * constructor writes a slot into each of them.
   */
  private final SpanEnum[] spans;
  
  private final int count;
  
  /**
   * Head of the chain, linked through SpanEnum.next, of enums on the current document, ordered by
   * start, end, then slot; tail lets a span that sorts after all others move to the end in
   * constant time.
   */
  private SpanEnum head = null;
  
  private SpanEnum tail = null;
  
  /**
   * Chain of all merged enums ordered by their current document, with the smallest doc at the
   * head.
   */
  private DocNode docHead;

  private DocNode docTail;
  
  /**
   * Returns null for no enums, the single supplied span enum directly, or a new MultiSpanEnum
   * over the first count enums.
   * 
   * @param spans
   * @param count
   */
  public static SpanEnum valueOf(SpanEnum[] spans, int count) {
    // A count of 1 returns the input enum itself, so no slot is assigned to it.
    if (count == 0) {
      return null;
    } else if (count == 1) {
      return spans[0];
    }
    return new MultiSpanEnum(spans, count);
  }

  /**
   * The document chain starts out in array order and is reordered only by pushDownDoc as enums
   * advance.
   */
  private MultiSpanEnum(SpanEnum[] spans, int count) {
    this.spans = spans;
    this.count = count;
    this.docHead = new DocNode(spans[0]);
    this.docTail = this.docHead;
    // Slots record each enum's index and break ties between spans that share a start and end.
    spans[0].slot = 0;
    for (int i = 1; i < count; i++) {
      spans[i].slot = i;
      this.docTail.next = new DocNode(spans[i]);
      this.docTail = this.docTail.next;
    }
  }

  @Override
  public void addFreq(float value, int distance) throws IOException {
    head.addFreq(value, distance);
    // Relies on the span chain being sorted, so every enum with the head's start and end follows
    // it directly; the loop stops at the first one that differs.
    for (SpanEnum c = head.next; c != null && start == c.start && end == c.end; c = c.next) {
      c.addFreq(value, distance);
    }
  }

  @Override
  public float score(final float norm) {
    // Unlike score(), this considers every merged enum, not only those at the current span.
    float score = spans[0].score(norm);
    for (int i = 1; i < count; i++) {
      score = Math.max(score, spans[i].score(norm));
    }
    return score;
  }

  @Override
  public Explanation[] explain(Explanation norm) {
    Explanation[] e = spans[0].explain(norm);
    // The explanation array with the largest summed value wins; on a tie, the earlier enum is
    // kept.
    float score = TermUtils.sum(e);
    
    for (int i = 1; i < count; i++) {
      Explanation[] ne = spans[i].explain(norm);
      float ns = TermUtils.sum(ne);
      if (ns > score) {
        e = ne;
        score = ns;
      }
    }
    return e;
  }

  @Override
  public float score() throws IOException {
    float score = head.score();
    for (SpanEnum c = head.next; c != null; c = c.next) {
      if (start != c.start || end != c.end) {
        break;
      }
      score = Math.max(score, c.score());
    }
    return score;
  }

  @Override
  public Explanation explain() throws IOException {
    Explanation e = head.explain();
    for (SpanEnum c = head.next; c != null; c = c.next) {
      if (start != c.start || end != c.end) {
        break;
      }
      Explanation ce = c.explain();
      if (ce.getValue() > e.getValue()) {
        e = ce;
      }
    }
    return e;
  }
  
  @Override
  public float positionScore(int base) {
    return head.positionScore(base);
  }

  @Override
  public void collect(OffsetCollector collector) throws IOException {
    head.collect(collector);
    for (SpanEnum c = head.next; c != null; c = c.next) {
      if (start != c.start || end != c.end) {
        break;
      }
      c.collect(collector);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bradato.lucene.search.spans.SpanEnum#freq()
   */
  @Override
  public int freq() throws IOException {
    int f = 0;
    for (SpanEnum span = head; span != null; span = span.next) {
      int sf = span.freq();
      // A -1 from any enum makes the merged frequency -1 as well; otherwise the frequencies of all
      // enums in the span chain are added.
      if (sf == -1) {
        return -1;
      }
      f += sf;
    }
    return f;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.bradato.lucene.search.spans.SpanEnum#nextDocInternal()
   */
  @Override
  public int nextDocInternal() throws IOException {
    // Advances each enum sitting on the current document once and re-sorts it, until the head is
    // past that document. For enums at docs 5, 5 and 9 with doc 5, advancing the first to 7 gives
    // 5, 7, 9; advancing the second to 12 gives 7, 9, 12; so doc becomes 7.
    while (this.docHead.span.doc == doc) {
      this.docHead.span.nextDocInternal();
      pushDownDoc();
    }
    return doc = this.docHead.span.doc;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.bradato.lucene.search.spans.SpanEnum#advanceInternal(int)
   */
  @Override
  public int advanceInternal(int target) throws IOException {
    // Advances only the enums behind target, re-sorting each one, so the merged doc becomes the
    // smallest doc at or beyond target.
    while (this.docHead.span.doc < target) {
      this.docHead.span.advanceInternal(target);
      pushDownDoc();
    }
    return doc = this.docHead.span.doc;
  }
  
  /**
   * Moves the just-advanced head to keep the chain sorted by doc: straight to the tail if it now
   * lies past the tail, otherwise after the last node with a smaller doc. The tail check
   * guarantees the scan stops before the end of the chain, and equal docs leave it in front.
   */
  private void pushDownDoc() throws IOException {
    DocNode d = this.docHead;
    final int sd = d.span.doc;
    if (this.docTail.span.doc < sd) {
      this.docTail.next = this.docHead;
      this.docTail = this.docHead;
      this.docHead = this.docHead.next;
      this.docTail.next = null;
    } else {
      if (d.next.span.doc < sd) {
        DocNode cursor = d.next;
        while (cursor.next.span.doc < sd) {
          cursor = cursor.next;
        }
        this.docHead = d.next;
        d.next = cursor.next;
        cursor.next = d;
      }
    }
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.bradato.lucene.search.spans.SpanEnum#first()
   */
  @Override
  public boolean first() throws IOException {
    // Rebuilds the span chain from scratch for the current document, leaving out enums whose
    // first() returns false.
    head = null;
    
    for (DocNode node = this.docHead; node != null && node.span.doc == doc; node = node.next) {
      if (node.span.first()) {
        // Each enum is pushed to the front and then sunk into place, which amounts to an insertion
        // sort over the chain.
        node.span.next = head;
        if (head == null) {
          head = node.span;
          tail = head;
        } else {
          head = node.span;
          pushDownSpan();
        }
      }
    }
    if (head != null) {
      start = head.start;
      end = head.end;
      length = head.length;
      return true;
    }
    return false;
  }

  
  /*
   * (non-Javadoc)
   * 
   * @see com.bradato.lucene.search.spans.SpanEnum#next()
   */
  @Override
  public boolean next() throws IOException {
    int s = start;
    int e = end;
    // Keeps advancing until the merged span differs from the previous one, so a position reported
    // by several enums comes out once; an exhausted head is dropped, and the next node is already
    // in sorted order.
    do {
      if (head.next()) {
        pushDownSpan();
        start = head.start;
        end = head.end;
        length = head.length;
      } else {
        head = head.next;
        if (head == null) {
          return false;
        } else {
          start = head.start;
          end = head.end;
          length = head.length;
        }
      }
    } while (start == s && end == e);
    return true;
  }

  /**
   * Performs the same insertion as pushDownDoc, but compares start, end and slot through
   * spanLessThanSlot.
   */
  private void pushDownSpan() throws IOException {
    SpanEnum span = head;
    final int sstart = span.start;
    final int send = span.end;
    final int sslot = span.slot;
    if (head == tail) {
      return;
    } else { 
      if (tail.spanLessThanSlot(sstart, send, sslot)) {
        tail.next = head;
        tail = head;
        head = head.next;
        tail.next = null;
      } else {
        if (span.next.spanLessThanSlot(sstart, send, sslot)) {
          SpanEnum cursor = span.next;
          while (cursor.next.spanLessThanSlot(sstart, send, sslot)) {
            cursor = cursor.next;
          }
          head = span.next;
          span.next = cursor.next;
          cursor.next = span;
        }
      }
    }
  }
  
}
