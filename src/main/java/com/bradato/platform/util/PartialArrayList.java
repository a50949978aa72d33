/*
 * Holds one page of items in an ArrayList and reports the size of the whole result, which is fixed
 * at construction.
 */
package com.bradato.platform.util;

import java.util.ArrayList;

/**
 * {@link PartialList} backed by an {@link ArrayList}.
 */
public class PartialArrayList<T> extends ArrayList<T> implements PartialList<T> {
  private static final long serialVersionUID = 1L;

  private final long totalSize;

  public PartialArrayList(long totalSize) {
    this.totalSize = totalSize;
  }

  @Override
  public long getTotalSize() {
    return totalSize;
  }
}
