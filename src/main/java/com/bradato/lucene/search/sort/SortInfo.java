package com.bradato.lucene.search.sort;

import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.SearchDocsRequest;
import com.bradato.lucene.util.resources.Resources;

/**
 * Shared parameters for creating sort comparators.
 **/
public final class SortInfo {
  /** The allocator to use */
  public final Resources malloc;
  /** The number of slots to allocate */
  public final int slots;
  /** The seed of the request */
  public final long seed;
  /** The index being searched */
  public final CoreReader reader;

  /**
   * SortInfo constructor without a request; the seed is 0.
   */
  public SortInfo(BradatoSearcher searcher, int rows) {
      // The seed is 0 for searches without a request.
      this.malloc = searcher.getResources();
      this.reader = searcher.getIndexReader();
      this.slots = rows;
      this.seed = 0;
  }
  
  public SortInfo(BradatoSearcher searcher, final SearchDocsRequest request, final int rows) {
      this.malloc = searcher.getResources();
      this.reader = searcher.getIndexReader();
      this.slots = rows;
      this.seed = request.getSeed();
  }

  /**
   * Copies everything but the reader, so a comparator can be built for another index with the same
   * slots and seed.
   */
  public SortInfo(final SortInfo base, final CoreReader reader) {
      this.reader = reader;
      this.seed = base.seed;
      this.slots = base.slots;
      this.malloc = base.malloc;
  }

  public int[] intSlots() {
      return malloc.newIntArray(slots);
  }
  
  public long[] longSlots() {
      return malloc.newLongArray(slots);
  }

  public double[] doubleSlots() {
      return malloc.newDoubleArray(slots);
  }

  public float[] floatSlots() {
      return malloc.newFloatArray(slots);
  }

  /**
   * Unlike the other slot arrays, this comes from the heap rather than the allocator.
   */
  public boolean[] booleanSlots() {
      /* not allocated through the allocator */
      return new boolean[slots];
  }

  public <T> T[] objectSlots(Class<T> type) {
      return malloc.newArray(type, slots);
  }
}
