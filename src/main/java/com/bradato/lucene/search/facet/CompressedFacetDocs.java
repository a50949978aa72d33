/*
 * Counts facet values and distinct documents for one term by scanning its postings, which sit as
 * variable-length integers in data between offsets[termId] and offsets[termId + 1]. The cursor
 * field is shared by readVInt and both scans, and each scan resets it to the term's start offset.
 */
package com.bradato.lucene.search.facet;

import com.bradato.lucene.util.DocIdList;

import org.apache.lucene.util.FixedBitSet;

public final class CompressedFacetDocs extends FacetDocs {

  private final DocIdList filter;
  private final int[] offsets;
  private final byte[] data;

  private int cursor;

  public CompressedFacetDocs(int[] offsets, byte[] data) {
    this(offsets, data, null);
  }

  private CompressedFacetDocs(int[] offsets, byte[] data, DocIdList filter) {
    this.offsets = offsets;
    this.data = data;
    this.filter = filter;
  }

  @Override
  public FacetDocs filter(DocIdList filter) {
    return new CompressedFacetDocs(offsets, data, filter);
  }

  /**
   * Reads 7 bits per byte, lowest group first, for as long as the high bit is set: bytes 0x96 0x01
   * give 0x16 | (1 << 7) = 150.
   */
  private int readVInt() {
    byte b = data[cursor];
    cursor++;

    int result = b & 0x7F;

    for (int shift = 7; (b & 0x80) != 0; shift += 7) {
      b = data[cursor];
      cursor++;
      result |= (b & 0x7F) << shift;
    }

    return result;
  }

  @Override
  public long numValues(int termId) {
    long count = 0;
    int doc = 0;
    cursor = offsets[termId];
    int endOffset = offsets[termId + 1];
    while (cursor < endOffset) {
      final int code = readVInt();
      // The low bit of the code says whether a frequency follows: code 5 (binary 101) means a doc
      // gap of 2 with an explicit frequency, while code 4 means gap 2 and frequency 1.
      final int freq = (code & 1) == 0 ? 1 : readVInt();
      doc += (code >>> 1);
      count += filter.numValues(doc) * freq;
    }
    return count;
  }

  @Override
  public long numDocs(FixedBitSet blacklist, int termId, FacetTerms terms) {
    long numDocs = 0;
    long numValues = 0;
    int doc = 0;
    cursor = offsets[termId];
    int endOffset = offsets[termId + 1];
    while (cursor < endOffset) {
      final int code = readVInt();
      final int freq = (code & 1) == 0 ? 1 : readVInt();
      doc += (code >>> 1);
      final long docValues = filter.numValues(doc);
      // Docs with no filter values are skipped, and setting the blacklist bit keeps later calls
      // that use the same bitset from counting this doc again.
      if (docValues != 0) {
        numValues += docValues * freq;
        if (!blacklist.get(doc)) {
          numDocs++;
          blacklist.set(doc);
        }
      }
    }
    if (numValues != 0) {
      terms.addStatistics(termId, numValues);
    }
    return numDocs;
  }
}
