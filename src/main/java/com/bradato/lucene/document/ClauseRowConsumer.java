/*
 * Routes global doc ids to per-segment consumers. The constructor resolves one DocConsumer per
 * segment from the producer and the receiver. addDoc then maps a global id to its segment and to
 * the local id within it. addRow reads the doc from one column of a row.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.row.RowConsumer;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.NullDocConsumer;
import com.bradato.lucene.util.SegmentOffsets;

import java.io.IOException;

final class ClauseRowConsumer implements RowConsumer, DocConsumer {
  private final int columnId;
  private final SegmentOffsets offsets;   
  private final DocConsumer[] segments;
  protected final int segmentCount;

  public ClauseRowConsumer(QuerySearcher searcher, int columnId, int tableId, FieldProducer src, FieldReceiver dest) throws IOException {
    this.columnId = columnId;
    this.offsets = searcher.getSegmentOffsets();
    int count = 0;
    segments = new DocConsumer[searcher.getIndexReader().size()];
    for (int i=0; i<segments.length; i++) {
      // segmentCount counts only the segments for which the producer returned a consumer; each
      // array slot holds what NullDocConsumer.resolve gives for the result.
      DocConsumer segment = src.resolve(searcher.getSegment(i), dest, tableId);
      if (segment != null) count++;
      segments[i] = NullDocConsumer.resolve(segment);
    }
    segmentCount = count;
  }
  
  
  @Override
  public void addRow(int[] ports, int[] docs) throws IOException {
    int doc = docs[columnId];
    // A negative id, such as -1, means the row has no document in this column, so the row is
    // skipped.
    if (doc > -1)  addDoc(doc);
  }

  @Override
  public final void addDoc(int docId) throws IOException {
    int segmentId = offsets.getSegment(docId);
    // For example, if segment 2 starts at offset 1000, global doc 1005 goes to segment 2 as local
    // doc 5.
    segments[segmentId].addDoc(docId - offsets.getOffset(segmentId));
  }
}
