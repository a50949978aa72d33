/*
 * Stands for a doc id list with no docs: every count is zero, the collect and get methods do
 * nothing, and scorer and filter return null instead of an iterator. One shared instance is
 * reached through getInstance, and as a collector it drops every added doc and returns itself as
 * the result.
 */
package com.bradato.lucene.util;

import java.io.IOException;

import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.FixedBitSet;

/**
 * A docid list implementation that is always empty.
 */
public final class EmptyDocIdList extends DocIdList implements DocIdListCollector {
  
  /**
   * Created once; the private constructor makes getInstance the only way to obtain it.
   */
  private static final EmptyDocIdList INSTANCE = new EmptyDocIdList();
  
  private EmptyDocIdList() {}
  
  @Override
  public void addDoc(int doc) {}

  @Override
  public void addDoc(int doc, int value) {}

  /**Returns itself. */
  @Override
  public DocIdList getDocIdList() {
    return this;
  }

  /** Returns the singular instance of the doc id list. */
  public static EmptyDocIdList getInstance() {
    return INSTANCE;
  }

  @Override
  public boolean get(int index) {
    return false;
  }

  @Override
  public long size() {
    return 0;
  }

  @Override
  public long numDocs(int start, int end) {
    return 0;
  }
  
  @Override
  public long numBits(int start, long bits) {
    return 0;
  }
  
  @Override
  public long numBits(int start, long[] bits, int offset, int length) {
    return 0;
  }

  @Override
  public int numValues(int index) {
    return 0;
  }

  @Override
  public void collect(FixedBitSet mask) {
  }

  @Override
  public void getRange(BulkDocCollector collector, int start, int length) {}
  
  @Override
  public void getBits(BulkDocCollector collector, int start, long[] mask, int maskOffset, int length) {}
  
  @Override
  public long numValues(FixedBitSet filter, int start) {
    return 0;
  }
  
  /**
   * The inherited fastIterator and scorer(Bits) overloads pass this null through, so their callers
   * must check for null.
   */
  @Override
  public Scorer scorer(Bits skipDocs, FloatVector score) {
    return null;
  }

  /**
   * Returns null whatever scorer is passed in.
   */
  @Override
  public Scorer filter(Scorer scorer) {
    return null;
  }
  
  @Override
  public int hashCode() {
    return 5843; 
  }
  
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    
    if (o instanceof DocIdList) {
      final DocIdList rhs = (DocIdList) o;
      try {
        final DocIdSetIterator iter = rhs.scorer(null);
        // Equality is by content, so any DocIdList whose scorer is null or whose first nextDoc is
        // already NO_MORE_DOCS is treated as equal to this list.
        return iter == null || iter.nextDoc() == DocIdSetIterator.NO_MORE_DOCS;
      } catch (IOException e) {
        // shouldn't happen
        throw new RuntimeException(e);
      }
    }
    
    return false;
  }
}
