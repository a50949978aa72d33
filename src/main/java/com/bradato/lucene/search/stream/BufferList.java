package com.bradato.lucene.search.stream;

import java.io.IOException;

/**
 * Sorted linked list of stream buffers, ordered by the comparator.
 */
public final class BufferList<T extends StreamBuffer> {

  private final BufferComparator comparator;
  protected final T element;
  protected BufferList<T> next;

  public BufferList(T element, BufferComparator comparator) {
    this.element = element;
    this.comparator = comparator;
  }

  public T top() {
    return element;
  }

  /**
   * Adds a buffer as the new head, then sinks it to its sorted place; returns the new head.
   */
  public BufferList<T> insert(T buffer) throws IOException {
    BufferList<T> head = new BufferList<T>(buffer, this.comparator);
    head.next = this;
    return head.pushDownInternal();
  }

  /**
   * Advances the head buffer and re-sorts it, or closes and drops it when exhausted; a null return
   * means the list is empty.
   */
  public BufferList<T> next() throws IOException {
    if (this.element.next()) {
      return pushDownInternal();
    }

    this.element.close();
    return next;
  }

  private BufferList<T> pushDownInternal() throws IOException {
    if (next == null) {
      return this;
    }

    // Ties move the head behind equal nodes, so among equal rows the earlier-listed buffer comes
    // out first.
    if (comparator.compare(element, next.element) >= 0) {
      BufferList<T> result = next; // the following node becomes the new head
      BufferList<T> last = this;
      // Walks past every node not greater than the moved element; this node is the starting
      // point, so the loop never stops before it.
      while (last.next != null && comparator.compare(last.next.element, element) <= 0) {
        last = last.next;
      }
      next = last.next;
      last.next = this;
      return result;
    }
    return this;
  }

  /**
   * Closes every buffer still in the list; a null node closes nothing.
   */
  public static void close(BufferList<?> node) {
    while (node != null) {
      node.element.close();
      node = node.next;
    }
  }

}
