/*
 * Sends rows to the result documents. Each row goes to the builder's row consumer, and its child
 * documents are either aggregated into the same output or built into a tree of child documents.
 * Fields of a document go to a per-table DocConsumer when its port is local, and to the remote
 * field context otherwise.
 */
package com.bradato.lucene.search.row;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.search.attributes.ChildDocuments;
import com.bradato.lucene.session.RemoteFieldContext;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.sdk.search.SearchDocument;

import java.io.IOException;

/**
 * Builds hierarchical documents for nested searches.
 *
 */
public final class RowDocumentBuilder {

  private final RowContext context;
  private final DocumentBuilder builder;
  private final RowConsumer consumer;
  private final int localPort;
  /**
   * Indexed by table ID and filled on first use by addResultFields.
   */
  private final DocConsumer[] tables;
  private final RemoteFieldContext remoteFields;

  public RowDocumentBuilder(RowContext context, DocumentBuilder builder) throws IOException {
    this.context = context;
    this.builder = builder;
    this.consumer = builder.getRows(context);
    this.localPort = builder.getLocalPort();
    this.tables = new DocConsumer[builder.getTableCount()];
    this.remoteFields = builder.remoteFields();
  }

  public void addResultFields(RowDocs row) throws IOException {
    consumer.addRow(row.ports, row.docs);
    if (row.children != null) {
      row.children.aggregate(this);
    }
  }

  public void addResultFields(int tableId, int port, int docId) throws IOException {
    // Only documents on this searcher's port are read locally; other ports are passed to
    // remoteFields.
    if (port == localPort) {
      addResultFields(tableId, docId);
    } else {
      remoteFields.collect(tableId, port, docId);
    }
  }

  public void addResultFields(int tableId, int docId) throws IOException {
    DocConsumer table = this.tables[tableId];
    if (table == null) {
      table = builder.getDocConsumer(tableId);
      this.tables[tableId] = table;
    }
    table.addDoc(docId);
  }

  public SearchDocument createChildDocument() throws IOException {
    return builder.createChildDocument();
  }

  public SearchDocument getTree(int tableId, int docId, ChildDocuments children) throws IOException {
    addResultFields(tableId, docId);
    SearchDocument doc = builder.createChildDocument();
    if (children != null) {
      children.getTree(this, doc);
    }
    return doc;
  }

  /**
   * Children are aggregated before the root document is created, so their fields are included in
   * that single document.
   */
  public SearchDocument aggregate(RowDocs row, float score) throws IOException {
    this.consumer.addRow(row.ports, row.docs);
    if (row.children != null) {
        row.children.aggregate(this);
    }
    return builder.createRootDocument(score);
  }

  /**
   * The root document is created first so that children can be attached under it as separate child
   * documents.
   */
  public SearchDocument tree(RowDocs row, float score) throws IOException {
    this.consumer.addRow(row.ports, row.docs);
    SearchDocument doc = builder.createRootDocument(score);
    if (row.children != null) {
      row.children.getTree(this, doc);
    }
    return doc;
  }
}
