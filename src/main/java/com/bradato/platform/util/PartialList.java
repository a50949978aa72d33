package com.bradato.platform.util;

import java.util.List;

/**
 * A list holding one page of a larger result, together with the size of the whole result.
 */
public interface PartialList<T> extends List<T> {

  /** @return the number of items in the whole result, of which this list holds a part */
  long getTotalSize();
}
