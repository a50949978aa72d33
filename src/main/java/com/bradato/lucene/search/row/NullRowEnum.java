/*
 * Row enumeration with no levels: depth is 0, optimize gives null, and seek and facet do nothing.
 * flushRow passes the score on to the row sink given to resolve, so resolve must run before any
 * flushRow.
 */
package com.bradato.lucene.search.row;

import com.bradato.lucene.document.DocumentBuilder;

import java.io.IOException;

public final class NullRowEnum extends RowEnum {
  
  private RowSink rowSink = null;
  
  @Override
  public int getDepth() {
    return 0;
  }

  @Override
  public RowEnum optimize(DocumentBuilder context) {
    return null;
  }

  @Override
  public void resolve(RowSink parent, RowSink row, RowContext context, int depth) {
    this.rowSink = row;
  }

  @Override
  public void seek(int localport, int docid) {
  }

  @Override
  public void flushRow(float score) throws IOException {
    rowSink.flushRow(score);
  }

  @Override
  public void facet(TreeCollector sink, int localport, int docid) {
  }

}
