/*
 * Appends each term's bytes to a block store and records where each one starts, so term n can
 * later be read back from getData() at getOffsets()[n].
 */
package com.bradato.lucene.util.ordinal;

import com.bradato.lucene.util.ByteBlockArray;
import com.bradato.lucene.util.ByteBlockBuilder;
import com.bradato.lucene.util.IntegerArrayBuilder;
import com.bradato.lucene.util.resources.Resources;

import org.apache.lucene.util.BytesRef;

/**
 * Collector for building byte[] term vectors
 */
final class TermVectorCollector extends TermCollector {
  private final ByteBlockBuilder terms;
  private final IntegerArrayBuilder offsets;

  public TermVectorCollector(Resources malloc, int bufferSize) {
    this.terms = new ByteBlockBuilder(malloc, ByteBlockBuilder.BlockSize.BLOCK_16K);
    this.offsets = new IntegerArrayBuilder(malloc, bufferSize);
  }

  @Override
  public int size() {
    return offsets.size();
  }

  @Override
  public void add(BytesRef term) {
    // writeString returns the term's start position in the block store; the offset count doubles
    // as the term count that size() returns.
    offsets.add(terms.writeString(term));
  }

  @Override
  public int[] getOffsets() {
    return offsets.toArray();
  }

  @Override
  public ByteBlockArray getData() {
    return terms.toReader();
  }

  @Override
  public void close() {
    terms.close();
  }
}
