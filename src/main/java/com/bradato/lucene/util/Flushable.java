package com.bradato.lucene.util;

import java.io.IOException;

/**
 * Primitive interface for basic flushing operations.
 */
public interface Flushable {
  
  /** Flushes the object. */
  void flush() throws IOException;
}
