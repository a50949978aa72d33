/*
 * Declares what one index zone offers callers: status, config and name queries; separate reader
 * and writer locks; commit-version checks; access to its partition and real-time field
 * directories; document updates and deletes; and the receive, commit, checkpoint and optimize
 * steps, several of which return a ZoneContext.
 */
package com.bradato.lucene.index;

import com.bradato.admin.api.IndexZoneStatus;
import com.bradato.lucene.index.document.DocumentFeedback;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.store.BradatoDirectory;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.ingest.Commit;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.Optimize;
import com.bradato.sdk.search.query.Query;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import org.apache.lucene.util.BytesRef;

public interface Zone extends Closeable
{
  IndexZoneStatus getStatus();
  
  ZoneConfig getConfig();
  
  boolean shouldProcess(List<String> zones);
  
  Zone lockReader();
  
  void unlockReader();
  
  Zone lockWriter() throws BradatoIOException;
  
  void unlockWriter();
  
  String getName();
  
  boolean isRealTime();
  
  boolean isFaultTolerant();
  
  CommitVersion getVersion(IndexRole role);
  
  boolean containsVersion(CommitVersion org, CommitVersion version);
  
  BradatoDirectory getPartition();
  
  BradatoDirectory getRealTimeFields();
  
  long numDocs();
  
  int deprecatedSegments();
  
  int segments();
  
  boolean isVisible();
  
  void recover() throws IOException;
  
  ZoneContext startReceiving(ZoneVersion version) throws IOException;
  
  ZoneContext reopen(ZoneVersion version) throws IOException;
  
  void update(DocumentFeedback feedback, BytesRef id, IngestDocument doc, boolean replay) throws IOException;
  
  void partialUpdate(DocumentFeedback feedback, BytesRef id, IngestDocument doc) throws IOException;
  
  void delete(BytesRef id) throws IOException;
  
  void delete(Query query, BradatoQuery q) throws IOException;
  
  void delete(DeleteQuery query) throws IOException;
  
  void deleteAll() throws IOException;
  
  void stopReceiving();
  
  void flushLog();
  
  ZoneContext commit(Commit commit) throws IOException;
  
  void checkpoint() throws IOException;
  
  ZoneContext optimize(Optimize optimize) throws IOException;
  
  /**
   * Redeclared without IOException, so code calling close on a Zone needs no checked-exception
   * handling, unlike plain Closeable.
   */
  @Override
  void close();
  
  void shutdown();
}
