/*
 * Records every occurrence of one term in three parallel arrays: position, start offset and end
 * offset share an index. length counts the filled slots.
 */
package com.bradato.lucene.document.highlight.vector;

import java.util.Arrays;

import org.apache.lucene.util.ArrayUtil;

/**
 * Stores the postings for a specific term.
 */
public final class VectorTerm {

  /**
   * Shared empty array, so a new term allocates nothing until its first add.
   */
  private final static int[] DEFAULT_ARRAY = new int[0];

  protected int[] positions    = DEFAULT_ARRAY;

  protected int[] startOffsets = DEFAULT_ARRAY;

  protected int[] endOffsets   = DEFAULT_ARRAY;

  protected int   length       = 0;

  public VectorTerm() {
  }

  public void add(int position, int startOffset, int endOffset) {
    // When full, all three arrays grow together to the size ArrayUtil.oversize gives for three
    // ints per entry, keeping appends amortized constant.
    if (length == positions.length) {
      int newSize = ArrayUtil.oversize(length + 1, Integer.BYTES * 3);
      positions = Arrays.copyOf(positions, newSize);
      startOffsets = Arrays.copyOf(startOffsets, newSize);
      endOffsets = Arrays.copyOf(endOffsets, newSize);
    }
    positions[length] = position;
    startOffsets[length] = startOffset;
    endOffsets[length] = endOffset;
    length++;
  }

}
