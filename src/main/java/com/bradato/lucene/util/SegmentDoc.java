package com.bradato.lucene.util;

/**
 * The segment and document ID, which may be stored in a single integer.
 * 
 * 
 */
public final class SegmentDoc {

  /**
   * Both fields are public and mutable, meant to be filled in place.
   */
  public int segmentId = 0;
  public int doc = 0;
}
