package com.bradato.lucene.search.sort;

import com.bradato.lucene.util.SegmentOffsets;

import java.io.IOException;

/**
 * Can sort an array of document ids using the specified order and comparator.
 */
public final class DocumentSort {

  private final SegmentOffsets offsets;
  private final SortComparator sort;

  /**
   * Constructor.
   */
  public DocumentSort(SegmentOffsets offsets, SortComparator sort) {
    this.offsets = offsets;
    this.sort = sort;
  }

  /**
   * Return true if the order is descending.
   */
  public boolean isDescending() {
    return sort.isDescending();
  }

  /**
   * This is an "in place" insertion sort.
   */
  public void sort(int[] docs, int start, int end) throws IOException {
    // Stable: equal keys stop the shift, so docs keep their input order; end is exclusive.
    for (int i = start + 1; i < end; i++) {
      int d = docs[i];
      // The element being inserted is loaded into slot 0 and becomes the top each comparison
      // refers to.
      setTop(d);
      int j = i - 1;
      while (j >= start) {
        int comp = compare(docs[j]);
        // Shifting stops at the first doc not greater than the top, which keeps ties in place.
        if (comp >= 0) {
          break;
        }
        docs[j + 1] = docs[j];
        j--;
      }
      docs[j + 1] = d;
    }
  }

  /**
   * This method creates and returns an encoded value of the specified doc.
   */
  public String encode(int doc) throws IOException {
    // Global doc id is split into segment index and local doc; e.g. offset 100 and doc 105 gives
    // local doc 5.
    int index = offsets.getSegment(doc);
    int offset = offsets.getOffset(index);
    return sort.encode(index, offset, doc - offset);
  }

  /*
   * Set the doc in slot 0 and then make it the top doc.
   */
  private void setTop(int doc) throws IOException {
    int index = offsets.getSegment(doc);
    int offset = offsets.getOffset(index);
    sort.setSegment(index, offset);
    // Slot 0 is overwritten on every insertion, so the comparator's slots must have at least one
    // entry.
    sort.set(0, doc - offset);
    sort.setTop(0);
  }

  /*
   * Compare the slot 0 value to the specified doc. */
  private int compare(int doc) throws IOException {
    int index = offsets.getSegment(doc);
    int offset = offsets.getOffset(index);
    return sort.compareRandom(index, offset, doc - offset);
  }

}
