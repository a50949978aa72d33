/*
 * Builds a search result by aggregating row fields. The doc-id form adds that doc's result fields
 * to the row builder, folds in child documents when given, and returns the root document with the
 * score. The RowDocs form delegates entirely to the row builder.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.search.attributes.ChildDocuments;
import com.bradato.lucene.search.row.RowDocs;
import com.bradato.lucene.search.row.RowDocumentBuilder;
import com.bradato.sdk.search.SearchDocument;

import java.io.IOException;

public class AggregateReader extends DocumentReader {

  public AggregateReader(DocumentBuilder builder) {
    super(builder);
  }

  @Override
  public SearchDocument get(RowDocumentBuilder rows, int docid, float score, ChildDocuments document)
      throws IOException {
    rows.addResultFields(0, docid);
    if (document != null) document.aggregate(rows);
    return builder.createRootDocument(score);
  }

  @Override
  public SearchDocument get(RowDocumentBuilder rows, RowDocs row, float score)
      throws IOException {
    return rows.aggregate(row, score);
  }

  @Override
  public void close() {
    builder.close();
  }
}
