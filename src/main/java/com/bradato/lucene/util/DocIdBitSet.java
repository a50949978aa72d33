/*
 * Collects document IDs into an inherited fixed bit set and counts them, either over a range of
 * docs or against other bit masks. Each add sets the doc's bit and resets the inherited count to
 * -1. Range counts test the ragged edges bit by bit and popcount the whole 64-bit words between
 * them.
 */
package com.bradato.lucene.util;

import com.bradato.lucene.util.resources.Resources;

import org.apache.lucene.util.BradatoBitUtil;
import org.apache.lucene.util.FixedBitSet;

public final class DocIdBitSet extends AbstractBitSet implements DocIdListCollector {

  public DocIdBitSet(Resources malloc, int maxDoc) {
    super(malloc, maxDoc);
  }

  public DocIdBitSet(Resources malloc, int maxDoc, int[] docs) {
    super(malloc, maxDoc);
    for (int doc : docs) {
      addDoc(doc);
    }
  }

  public DocIdBitSet(FixedBitSet bits, long cardinality) {
    super(bits, cardinality);
  }

  public void addDocs(FixedBitSet docs) {
    bits.or(docs);
    count = -1l;
  }

  @Override
  public void addDoc(int doc) {
    bits.set(doc);
    count = -1l;
  }

  @Override
  public void addDoc(int doc, int freq) {
    bits.set(doc);
    count = -1l;
  }

  @Override
  public DocIdList getDocIdList() {
    final int firstDoc = bits.nextSetBit(0);
    // When no bit is set, nextSetBit yields Integer.MAX_VALUE and an empty list is returned
    // instead of this set.
    return firstDoc != Integer.MAX_VALUE ? this : EmptyDocIdList.getInstance();
  }

  @Override
  public int numValues(int docID) {
    // Reads the bit from the word array b; for example, docID 70 is bit 6 of word 1.
    int i = docID >> 6;               // div 64
    int bit = docID & 0x3f;           // mod 64
    return (b[i] & (1l << bit)) != 0 ? 1 : 0;
  }

  @Override
  public long numDocs(int basePoint, int endPoint) {
    // Both bounds are clamped to the set length, and the range counted is [basePoint, endPoint).
    basePoint = Math.min(basePoint, bits.length());
    endPoint = Math.min(endPoint, bits.length());
    final long[] words = bits.getBits();
    long count = 0;
    int word_id = basePoint >> 6;
    // An unaligned start is counted bit by bit up to the next word boundary; basePoint 70 checks
    // 70 to 127 and moves word_id to 2.
    if ((basePoint & 0x3f) != 0) {
      int ord = ++word_id << 6;
      for (int i = basePoint, e = Math.min(ord, endPoint); i < e; i++)
      {
        if (bits.get(i)) ++count;
      }
    }
    int ord = endPoint >> 6;
    // When the whole range lies within one word, word_id is already past ord and nothing more is
    // counted.
    if (word_id <= ord) {
      for (int i = ord << 6, e = endPoint; i < e; i++)
      {
        if (bits.get(i)) ++count;
      }
      for (int fence = ord; word_id < fence; ++word_id)
      {
        count += Long.bitCount(words[word_id]);
      }
    }
    return count;
  }

  @Override
  public long numBits(int basePoint, long bitset) {
    final int bs0 = (basePoint & 0x3f);
    final int bs1 = (64 - bs0);

    if (bs0 == 0) {
      return Long.bitCount(bitset & b[basePoint >>> 6]);
    }
    else {
      int ai = basePoint >>> 6;
      if ((ai + 1) < b.length)
      {
        // Joins the high bits of word ai with the low bits of the next word, so that bit 0 of
        // bitset lines up with basePoint; past the last word, the missing bits read as zero.
        return Long.bitCount(bitset & ((b[ai] >>> bs0) | ((b[ai+1] << bs1))));
      }
      else
      {
        return Long.bitCount(bitset & (b[ai] >>> bs0));
      }
    }
  }

  @Override
  public long numBits(int basePoint, long[] bitset, int offset, int length) {
    return BradatoBitUtil.pop_intersect(b, bitset, basePoint, offset, length);
  }
}
