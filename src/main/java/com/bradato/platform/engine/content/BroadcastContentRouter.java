/*
 * Broadcasts each document that passes this table's filter to all of its listed partitions. For a
 * bulk update it marks every partition on the shared DocumentRoute. For a document list it routes
 * the document directly to each partition.
 */
package com.bradato.platform.engine.content;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.ingest.IngestDocument;

/**
 * Routes matching documents to every configured partition.
 */
public class BroadcastContentRouter extends ContentRouterTable {

  @Override
  public void routeBulkUpdate(String id, IngestDocument doc, DocumentRoute route) throws BradatoException {
    if (this.matches(doc)) {
      for (int partId: this.partitions) {
        route.routeDirect(partId);
      }
    }
  }
  
  @Override
  public boolean route(DocumentListContext context, IngestDocument doc) throws BradatoException {
    if (this.matches(doc)) {
      for (int partId: this.partitions) {
        context.routeDirect(partId);
      }
      // Returning true claims the document, so the dispatcher's route loop stops and later tables
      // never see it.
      return true;
    }
    return false;
  }

  @Override
  protected void toString(StringBuilder buffer) {
    buffer.append("broadcast");
  }
}
