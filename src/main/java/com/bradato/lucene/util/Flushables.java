package com.bradato.lucene.util;

import java.io.IOException;

/**
 * Utility class for flushables.
 */
public final class Flushables {
  
  /**
   * One shared no-op instance returned by resolve.
   */
  private static final Flushable DEFAULT_FLUSHABLE = new DefaultFlushable();

  /**
   * Creates a flushable that composites the 2 given models. When flushed, the 
   * chained flushable executes the first one followed by the second one.
   */
  public static Flushable valueOf(Flushable first, Flushable second) {
    // Null arguments are dropped instead of wrapped; if both are null, the result is null.
    if (first == null) {
      return second;
    }

    if (second == null) {
      return first;
    }
    
    return new FlushableChain(first, second);
  }
  
  /**
   * Returns a flushable that composites the 3 given models. When flushed, the chained
   * flushable executes all the models in sequence.
   */
  public static Flushable valueOf(Flushable first, Flushable second, Flushable third) {
    // Nests to the right, so flushes run first, second, third. A null anywhere is skipped.
    return valueOf(first, valueOf(second, third));
  }
  
  /**
   * Returns a flushable that composites the 4 given models. When flushed, the chained
   * flushable executes all the models in sequence.
   */
  public static Flushable valueOf(
    Flushable first, 
    Flushable second, 
    Flushable third,
    Flushable fourth) {
    return valueOf(first, valueOf(second, valueOf(third, fourth)));
  }

  /**
   * If the given flushable is null, returns a default flushable with a no-op
   * implementation. Otherwise, it returns the same value.
   */
  public static Flushable resolve(Flushable model) {
    // Lets callers call flush without checking for null.
    return model != null ? model : DEFAULT_FLUSHABLE;
  }
  
  private static final class DefaultFlushable implements Flushable {
    @Override
    public void flush() {}
    
  }
  
  /** Flushable implementation that chains a flushable model. */
  private static final class FlushableChain implements Flushable {
    private final Flushable first;
    private final Flushable second;
    
    public FlushableChain(Flushable first, Flushable second) {
      this.first = first;
      this.second = second;
    }

    @Override
    public void flush() throws IOException {
      // If first throws, second is not flushed.
      first.flush();
      second.flush();
    }
    
  }
}
