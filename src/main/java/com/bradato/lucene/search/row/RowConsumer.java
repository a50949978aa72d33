/*
 * Receiver of rows given as parallel port and document arrays, one entry per level.
 */
package com.bradato.lucene.search.row;

import java.io.IOException;

/**
 * Consumes rows.
 */
public interface RowConsumer {

  public void addRow(int[] ports, int[] docs) throws IOException;
  
}
