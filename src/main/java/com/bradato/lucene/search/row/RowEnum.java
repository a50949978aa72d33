/*
 * Base for enumerations over self-joined document levels. Resolving fills a RowContext and links
 * the sinks that rows flow to; seek positions on a document and flushRow emits the row.
 */
package com.bradato.lucene.search.row;

import com.bradato.lucene.document.DocumentBuilder;

import java.io.IOException;

/**
 * Manages traversal of self-joined document hierarchies.
 *
 */
public abstract class RowEnum implements RowSink {

  /**
   * The result type that the enumeration supports.
   */
  public enum View { SQL, FACET }
  
  protected RowEnum() {
  }

  /**
   * The context gets one entry for the root plus one per level; resolution starts at depth 1 with
   * the parent acting as both parent and row sink.
   */
  public final RowContext getRowContext(RowSink parent) {
    RowContext context = new RowContext(this.getDepth() + 1);
    this.resolve(parent, parent, context, 1);
    return context;
  }

  public abstract RowEnum optimize(DocumentBuilder context);
  public abstract int getDepth();
  public abstract void resolve(RowSink parent, RowSink row, RowContext context, int depth);
  
  /**
   * Final no-ops: an enumeration does not record row documents itself.
   */
  @Override
  public final void setRowDoc(int depth, int port, int doc) {}
  
  @Override
  public final void clearRowDoc(int depth) {}

  public abstract void seek(int port, int doc) throws IOException;
  
  public abstract void facet(TreeCollector sink, int port, int doc) throws IOException;
  
  @Override
  public abstract void flushRow(float score) throws IOException;

}
