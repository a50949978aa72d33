package com.bradato.lucene.util;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.lucene.search.DocIdSetIterator;

/**
 * Sorting algorithms.
 *
 */
public final class SortUtils {

  private SortUtils() {
  }

  /**
   * Sorts an array of iterators using the document IDs as sorting keys.
   *
   * @param iters An array of DocIdSetIterator.
   * @param <T>   The iterator type.
   */
  public static <T extends DocIdSetIterator> void sort(final T[] iters) {
    Arrays.sort(iters, new Comparator<T>() {
      @Override
      public int compare(final T a, final T b) {
        // Subtraction is safe while doc IDs are non-negative ints, as Lucene's are, including
        // NO_MORE_DOCS.
        return a.docID() - b.docID();
      }
    });
  }

  /**
   * Searches for a particular sorted string within an array of strings.
   *
   * @param data A list of sorted strings.
   * @param text A string to search.
   * @return The 1st index with data that is greater than text or equal.
   */
  public static int bisectLeft(final String[] data, final String text) {
    int startOffset = 0;
    int endOffset = data.length;
    while (startOffset < endOffset) {
      final int m = (startOffset + endOffset) >>> 1;
      final int c = text.compareTo(data[m]);
      // c < 1 means text <= data[m], so the search narrows left and returns the first index not
      // less than text.
      if (c < 1) {
        endOffset = m;
      } else {
        startOffset = m + 1;
      }
    }
    return endOffset;
  }

  /**
   * Searches for a particular sorted offset within an array of offsets.
   *
   * @param data        A list of sorted offets.
   * @param startOffset From where we start searching (inclusive).
   * @param endOffset   Where to stop searching (exclusive).
   * @return The 1st index with data that is greater than the top element or equal.
   * @throws IOException
   */
  public static int bisectLeft(final Searchable data, final int startOffset, final int endOffset) throws IOException {
    int start = startOffset;
    int end = endOffset;
    while (start < end) {
      final int m = (start + end) >>> 1;
      final int c = data.compareTop(m);
      // compareTop must be positive while the element at m is below top for the search to move
      // right.
      if (c < 1) {
        end = m;
      } else {
        start = m + 1;
      }
    }
    return end;
  }

  /**
   * Offline generic array sorting algorithm.
   *
   * @param data        An array or array-like object.
   * @param startOffset From where we start sorting (inclusive).
   * @param endOffset   Where to stop sorting (exclusive).
   * @throws IOException
   */
  public static void sort(final Sortable data, final int startOffset, final int endOffset) throws IOException {
    final int length = endOffset - startOffset;
    // Insertion sort for short ranges; setTop fixes the element being sunk while it swaps
    // leftward.
    if (length < 7) {
      for (int i = startOffset + 1; i < endOffset; ++i) {
        data.setTop(i);
        for (int j = i - 1; j >= startOffset && data.compareTop(j) < 0; --j) {
          data.swap(j, j + 1);
        }
      }
      return;
    }
    final int p = partition(data, startOffset, endOffset, length);
    int a = startOffset + 1;
    int b = endOffset - 1;
    // The pivot moves to startOffset, so setTop points at it throughout the partition.
    data.swap(p, startOffset);
    data.setTop(startOffset);
    while (true) {
      // compareTop > 0 means the element is below the pivot, so a scans past smaller elements.
      while (a <= b && data.compareTop(a) > 0) { // GT
        ++a;
      }
      while (b >= a && data.compareTop(b) < 0) { // LT
        --b;
      }
      if (a > b) {
        break;
      } else {
        data.swap(a++, b--);
      }
    }
    // Places the pivot between the two halves; b ends on the last element not greater than it.
    data.swap(startOffset, b);
    // The pivot itself at b and the range [b + 1, a) are excluded from recursion.
    if (b - startOffset > 1) {
      sort(data, startOffset, b);
    }
    if (endOffset - a > 1) {
      sort(data, a, endOffset);
    }
  }

  /**
   * Returns the index of the middle value of three, using setTop to change the reference.
   */
  private static int median(final Sortable data, final int a, final int b, final int c) throws IOException {
    data.setTop(b);
    if (data.compareTop(a) > 0) {
      if (data.compareTop(c) < 0) {
        return b;
      }
      data.setTop(a);
      return data.compareTop(c) < 0 ? c : a;
    }
    if (data.compareTop(c) > 0) {
      return b;
    }
    data.setTop(c);
    return data.compareTop(a) < 0 ? c : a;
  }

  private static int partition(final Sortable data, final int startOffset, final int endOffset, final int length) throws IOException {
    int m = startOffset + (length >> 1);
    if (length > 7) {
      int l = startOffset;
      int n = endOffset - 1;
      // For ranges over 40 the pivot is a median of three medians, nine samples in all.
      if (length > 40) {
        final int s = length / 8;
        l = median(data, l, l + s, l + 2 * s);
        m = median(data, m - s, m, m + s);
        n = median(data, n - 2 * s, n - s, n);
      }
      return median(data, l, m, n);
    }
    return m;
  }
}
