/*
 * Builds search documents as trees. A top-level hit gets its result fields at level 0 and a root
 * document that child documents are added under, while a row is turned into a tree by the row
 * builder.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.search.attributes.ChildDocuments;
import com.bradato.lucene.search.row.RowDocs;
import com.bradato.lucene.search.row.RowDocumentBuilder;
import com.bradato.sdk.search.SearchDocument;

import java.io.IOException;

public class TreeReader extends DocumentReader {

  public TreeReader(DocumentBuilder builder) {

    super(builder);
  }

  @Override
  public SearchDocument get(RowDocumentBuilder rows, int docid, float score,
      ChildDocuments children) throws IOException {

    // Add the result fields of the top level hit
    rows.addResultFields(0, docid);

    final SearchDocument doc = builder.createRootDocument(score);
    // Without children the hit is returned as a bare root document.
    if (children != null) {
      children.getTree(rows, doc);
    }

    return doc;

  }

  @Override
  public SearchDocument get(RowDocumentBuilder rows, RowDocs row, float score)
      throws IOException {

    return rows.tree(row, score);
  }

  @Override
  public void close() {
    // Nothing to do
  }

}
