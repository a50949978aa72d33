/*
 * Joins two ChildDocuments so both are written, a before b, in tree building and in aggregation
 * alike.
 */
package com.bradato.lucene.search.attributes;

import com.bradato.lucene.search.row.RowDocumentBuilder;
import com.bradato.sdk.search.SearchDocument;

import java.io.IOException;

final class ChildDocumentsChain extends ChildDocuments {
  private final ChildDocuments a;
  private final ChildDocuments b;
  
  private ChildDocumentsChain(ChildDocuments a, ChildDocuments b) {
    this.a = a;
    this.b = b;
  }

  @Override
  public void getTree(RowDocumentBuilder builder, SearchDocument parent)
      throws IOException {
    a.getTree(builder, parent);
    b.getTree(builder, parent);
  }

  @Override
  public void aggregate(RowDocumentBuilder builder) throws IOException {
    a.aggregate(builder);
    b.aggregate(builder);
  }
  
  /**
   * A null side is dropped and the other is returned (null when both are null), so a chain never
   * holds null.
   */
  public static ChildDocuments valueOf(ChildDocuments a, ChildDocuments b) {
    if ( a == null ) {
      return b;
    } else if ( b == null ) {
      return a;
    } else {
      return new ChildDocumentsChain(a, b);
    }
  }

  
}
