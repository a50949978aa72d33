package com.bradato.lucene.table;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

public interface HashTableHandler {
  /**
   * Called with one key and both row sets that share it.
   */
  public void merge(BytesRef key, TempTable parents, TempTable children) throws IOException;
}
