package com.bradato.lucene.table;

import org.apache.lucene.util.BytesRefIterator;

public abstract class HashTable implements BytesRefIterator {
  
  /**
   * Rows on the parent side of the entry at the current key.
   */
  public abstract TempTable parents();
  
  /**
   * Rows on the child side of the entry at the current key.
   */
  public abstract TempTable children();
  
}
