/*
 * Collects ints into a chain of arrays taken from a Resources allocator, so an append never copies
 * earlier values; toArray then joins them into one array. A filled array is moved to segments and
 * replaced by a new one that covers only the growth. size counts all values, index is the write
 * position in current, and capacity is the total space of all the arrays so far.
 */
package com.bradato.lucene.util;

import com.bradato.lucene.util.resources.DummyResources;
import com.bradato.lucene.util.resources.Resources;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.util.ArrayUtil;

/**
 * Provides list-like functionality for appending integers and subsequently generating an
 * array out of the list.
 */
public final class IntegerArrayBuilder {
  
  private List<int[]> segments;
  private int[] current;
  private int size;
  private int index;
  private final Resources malloc;
  private int capacity;

  public IntegerArrayBuilder(int firstSegmentSize) {
    this(DummyResources.get(), firstSegmentSize);
  }
  
  public IntegerArrayBuilder(Resources malloc, int firstSegmentSize) {
    this.segments = new ArrayList<>();
    this.size = 0;
    this.index = 0;
    this.malloc = malloc;
    this.current = malloc.newIntArray(firstSegmentSize);
    this.capacity = firstSegmentSize;
  }
  
  public void add(int value) {
    if (this.size == this.capacity) {
      this.segments.add(this.current);

      // grow the array
      this.capacity = ArrayUtil.oversize(this.size + 1, 4);
      this.current = this.malloc.newIntArray(this.capacity - this.size);
      this.index = 0;
    }

    this.current[this.index] = value;
    this.index++;
    this.size++;
  }
  
  /** Returns the size of the array */
  public int size() {
    return this.size;
  }
  
  /** Generates a single array from all the pieces. */
  public int[] toArray() {
    // With a single array, current is returned as is when the unused slots times ten are below
    // size. For example, length 100 and size 95 give 50 < 95, so the returned array can be longer
    // than size().
    if (this.segments.size() == 0) {
      long delta = ((long)(this.current.length - this.size)) * 10L;
      if (delta < this.size) {
        return this.current;
        
      }
    }
    
    int[] values = this.malloc.newIntArray(this.size);
    int start = 0;
    for (int[] segment : this.segments) {
      System.arraycopy(segment, 0, values, start, segment.length);
      start += segment.length;
    }
    
    System.arraycopy(this.current, 0, values, start, this.index);
    this.segments.clear();
    this.malloc.freeIntArray(this.capacity);
    
    return values;
  }
}
