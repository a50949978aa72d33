/*
 * Callback that TransactionLog.recover feeds with each replayed operation in log order, together
 * with the byte offset reached across all files.
 */
package com.bradato.lucene.index.ft;

import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.search.query.Query;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

public interface TransactionReceiver {
  
  public void add(long progress, BytesRef id, IngestDocument doc) throws IOException;
  
  public void delete(long progress, BytesRef id) throws IOException;
  
  public void delete(long progress, Query query) throws IOException;

}
