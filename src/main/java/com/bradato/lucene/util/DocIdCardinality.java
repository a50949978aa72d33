package com.bradato.lucene.util;

import com.bradato.lucene.util.resources.Resources;

import java.io.IOException;

import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.FixedBitSet;

public final class DocIdCardinality extends AbstractBitSet implements DocIdListCollector {

  /**
   * Up to four bytes per document, so counts beyond what 32 bits hold are not tracked.
   */
  private static final int MAX_WIDTH = 4;

  private final static byte FULL = (byte)-1;
  private final static byte ONE = (byte)1;
  private final static byte ZERO = (byte)0;

  final private Resources malloc;
  /**
   * counts[w] holds byte w of each document's count minus one, least significant byte first;
   * planes are allocated only when needed.
   */
  final private byte[][] counts = new byte[MAX_WIDTH][];
  private long total = 0l;
  private int width = 0;

  public DocIdCardinality(Resources malloc, int maxDoc) {
    super(malloc, maxDoc);
    this.malloc = malloc;
  }

  public int width() {
    return width;
  }

  @Override
  public int numValues(int docID) {
    return this.bits.get(docID) ? fastNumValues(docID) : 0;
  }
  
  @Override
  public final long numValues(FixedBitSet filter, int basePoint) {

    final long[] u = this.b;
    final long[] v = filter.getBits();

    final int bs0 = (basePoint & 0x3f);
    final int bs1 = (64 - bs0);

    long numValues = 0;

    int si = (basePoint >>> 6);

    if (bs0 == 0) {
      final int e = Math.min(v.length, b.length - si);
      for (int x = 0; x < e; x++) {
        final long word = v[x] & u[si++];
        if (word != 0) {
          numValues += numValues(word, basePoint + (x << 6));
        }
      }
    }
    else {
      long previous = u[si];
      final int e = Math.min(v.length, b.length - si - 1);
      for (int x = 0; x < e; x++) {
        long next = u[++si];
        long word = v[x] & ((previous >>> bs0) | (next << bs1));
        if (word != 0) {
          numValues += numValues(word, basePoint + (x << 6));
        }
        previous = next;
      }
      if (e < v.length) {
        long word = v[e] & (previous >>> bs0);
        if (word != 0) {
          numValues += numValues(word, basePoint + (e << 6));
        }
      }
    }

    return numValues;
  }

  private long numValues(long word, int doc) {
    long numValues = 0;
    do {
      if ((word & 1) != 0) {
        numValues += fastNumValues(doc);
      }
      word >>>= 1;
      doc += 1;
    }
    while (word != 0);
    return numValues;
  }

  @Override
  protected void collectWord(DocIdList.BulkDocCollector collector, int doc, long word) {
    do {
      if ((word & 1) != 0l) {
        collector.collect(doc, fastNumValues(doc));
      }
      word >>>= 1l;
      doc += 1;
    }
    while (word != 0l);
  }

  @Override
  public int fastNumValues(int docID) {
    int count = 0;
    // Bytes are combined from the highest plane down; for planes 0x02 and 0x01 the count is 0x0102
    // + 1.
    for (int i = width - 1; i >= 0; i--) {
      count = (count << 8) | (counts[i][docID] & 0xff);
    }
    // A set bit already means one value, so stored bytes record the count minus one.
    return count + 1;
  }

  @Override
  public long size() {
    return total;
  }

  @Override
  public void addDoc(int docID) {
    // total counts every add, including repeats of the same document.
    ++total;
    // if the bit was set
    if (this.bits.get(docID)) {
      // track the previous write
      int w = 0;

      // clear bits while they are full
      while (w < width && counts[w][docID] == FULL) counts[w++][docID] = ZERO;

      // look at what caused the loop to break
      if (w == width)
      { 
        // if we've reached the end and there's more
        // space, add a new width at this point
        if (w < MAX_WIDTH)
        {
          counts[w] = malloc.newByteArray(bits.length());
          counts[w][docID] = ONE;
          ++width;
        }
      }        
      else
      {
        counts[w][docID] = (byte)(counts[w][docID] + 1);
      }
    }

    // if the bit was not set then just set it
    else
    {
      this.bits.set(docID);
    }
  }

  @Override
  public void addDoc(int docID, int freq) {

    // get the old size and add to it
    int newBytes = numValues(docID) + freq - 1;

    // update the bitset
    bits.set(docID);

    // track the write position
    int w = 0;

    // write the digits, filling in new ones as needed
    while (newBytes > 0) {

      // fill in new bytes as needed
      if (w == width) {
        counts[w] = malloc.newByteArray(bits.length());
        ++width;
      }

      // set the current byte
      counts[w][docID] = (byte)(newBytes & 0xFF);

      // back up a byte
      newBytes >>= 8;
      ++w;
    }

    // add the freq
    total += freq;
  }

  @Override
  public long numDocs(int basePoint, int endPoint) {
    try { 
      DocIdSetIterator iter = fastIterator();
      long count = 0;
      int doc = iter.advance(basePoint);
      while (doc < endPoint) {
        // Each document adds its own value count, not one, so the result is a value total.
        count += fastNumValues(doc);
        doc = iter.nextDoc();
      }
      return count;
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public DocIdList getDocIdList() {
    // With no count planes each document holds one value, so a plain bit set gives the same
    // answer.
    return width == 0 ? new DocIdBitSet(bits, total) : this;
  }

}
