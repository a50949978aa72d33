/*
 * Holds one table ID per row level, with level 0 as the root, filled through add while an
 * enumeration resolves.
 */
package com.bradato.lucene.search.row;

import com.bradato.lucene.document.DocumentBuilder;

import java.io.IOException;

/**
 * Resolves a document builder to a row context.
 */

public final class RowContext {

  /**
   * Shared context with a single level.
   */
  private static final RowContext DEFAULT = new RowContext(1);
  
  // The row table IDs.
  protected final int[] tableIds;
  
  public RowContext(int depth) {
    this.tableIds = new int[depth];
  }
  
  public int size() {
    return tableIds.length;
  }
  
  public int[] getTableIds() {
    return tableIds;
  }
  
  public int getTableId(int levels) {
    return tableIds[levels];
  }
  
  public void add(int id, int offset) {
    tableIds[offset] = id;
  }
  
  /**
   * A null builder gives null rather than a row builder.
   */
  public RowDocumentBuilder resolve(DocumentBuilder builder) throws IOException {
    return builder != null ? new RowDocumentBuilder(this, builder) : null;
  }

  public final static RowContext getDefault() {
    return DEFAULT;
  }

}
