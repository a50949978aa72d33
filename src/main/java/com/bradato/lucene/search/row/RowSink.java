/*
 * Callback that receives the documents of a row level by level and is then told to emit the row
 * with a score.
 */
package com.bradato.lucene.search.row;

import java.io.IOException;

/**
 * Resolves rows.
 *
 */
public interface RowSink {

  public void setRowDoc(int depth, int port, int doc) throws IOException;
  
  public void clearRowDoc(int depth) throws IOException;
  
  public void flushRow(float score) throws IOException;

}
