/*
 * Keeps a set of SpanEnum iterators as a singly linked list, chained through their next fields
 * from head to tail, ordered by span position. reset must run first to link the array in its given
 * order. nextDoc and advance move the tail's iterator, then alignDoc rotates lagging iterators
 * from head to tail until the head is no longer behind the target document. insert and pushDown
 * put one iterator into its ordered place, stepping it past positions that compare equal to a
 * queued span, and report false when it runs out of positions.
 */
package com.bradato.lucene.search.spans;

import java.io.IOException;

import org.apache.lucene.search.DocIdSetIterator;

public final class NearSpanQueue {
  protected SpanEnum head;
  protected SpanEnum tail;

  /**
   * Links spans[0..n-1] in array order; spans must hold at least one element, and the last one
   * becomes the tail with whatever next it already had.
   */
  public void reset(SpanEnum[] spans) {
    head = spans[0];
    tail = head;
    for (int i = 1; i < spans.length; i++) {
      tail.next = spans[i];
      tail = tail.next;
    }
  }

  public int nextDoc() throws IOException {
    // The tail is the iterator moved most recently, so it leads; alignDoc then brings the others
    // up to its document.
    return alignDoc(tail.nextDocInternal());
  }

  public int advance(int target) throws IOException {
    return alignDoc(tail.advanceInternal(target));
  }

  // {head,tail} last updated element
  private int alignDoc(int doc) throws IOException {
    // Each pass advances the head to doc, and if it lands past doc that later document becomes the
    // new target; the advanced iterator is unlinked from the front and appended at the tail, so
    // the list stays ordered by when each iterator was last moved.
    while (doc != DocIdSetIterator.NO_MORE_DOCS && head.doc < doc) {
      doc = head.advanceInternal(doc);
      tail.next = head;
      tail = head;
      head = head.next;
      tail.next = null;
    }
    return doc;
  }

  public boolean insert(SpanEnum span) throws IOException {
    // Places span into the list starting from the current head; a false result means span had no
    // position left that differs from the queued ones.
    return pushDown(head, span);
  }

  // {head,tail} last updated element
  public boolean pushDown() throws IOException {
    // Re-sorts the head after its position moved by removing it and inserting it into the rest of
    // the list; a list of one needs no move.
    if (head.next != null) {
      return pushDown(head.next, head);
    }
    return true;
  }

  // {queue,span} argument to insert
  // {head,tail} update element
  private boolean pushDown(SpanEnum queue, SpanEnum span) throws IOException {
    // Fast path: a span strictly after the tail is appended, so nothing is walked, and queue
    // becomes the head, which drops the old head when called from pushDown().
    if (tail.spanLessThan(span.start, span.end)) {
      span.next = null;
      tail.next = span;
      tail = span;
      head = queue;
      return true;
    } else {
      // cmp compares a queued element against span: below zero means the element comes first, zero
      // means the same position, which span skips by calling next.
      int cmp = queue.spanCompare(span.start, span.end);
      while (cmp == 0) {
        if (!span.next())
          return false;
        cmp = queue.spanCompare(span.start, span.end);
      }
      if (cmp < 0) {
        SpanEnum cursor = queue;
        // Walks forward while elements come before span; on an equal position span is advanced and
        // compared again with the same element, so duplicates never sit side by side in the list.
        while (cursor.next != null) {
          cmp = cursor.next.spanCompare(span.start, span.end);
          if (cmp == 0) {
            if (!span.next())
              return false;
          } else if (cmp < 0) {
            cursor = cursor.next;
          } else
            break;
        }
        if (cursor.next == null)
          tail = span;
        head = queue;
        span.next = cursor.next;
        cursor.next = span;
        return true;
      } else {
        // span comes before every queued element, so it becomes the new head in front of queue.
        head = span;
        span.next = queue;
        return true;
      }
    }
  }
}
