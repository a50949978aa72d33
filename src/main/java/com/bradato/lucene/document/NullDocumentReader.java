/*
 * Document reader that yields nothing. It passes null to the superclass constructor and has no
 * builder. Highlight time is always zero, and the reset and close methods do nothing. Every fetch
 * returns a new empty SearchDocument.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.search.attributes.ChildDocuments;
import com.bradato.lucene.search.row.RowDocs;
import com.bradato.lucene.search.row.RowDocumentBuilder;
import com.bradato.sdk.search.SearchDocument;

import java.io.IOException;

public final class NullDocumentReader extends DocumentReader {
  public NullDocumentReader() {
    super(null);
  }

  @Override
  public DocumentBuilder builder() {
    // Callers of builder must handle null here.
    return null;
  }

  @Override
  public long getHighlightNanos() {
    return 0;
  }

  @Override
  public void resetHighlightTime() {
  }

  @Override
  public SearchDocument getGroupDocument(float score) {
    // A fresh instance per call, so a caller filling one result never changes another.
    return new SearchDocument();
  }

  @Override
  public SearchDocument get(RowDocumentBuilder rows, int doc, float score, ChildDocuments document) throws IOException {
    return new SearchDocument();
  }

  @Override
  public SearchDocument get(RowDocumentBuilder rows, RowDocs row, float score) throws IOException {
    return new SearchDocument();
  }

  @Override
  public void close() {
  }
}
