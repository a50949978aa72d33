/*
 * Collector that streams hits as they are collected. Each hit is numbered in collection order;
 * hits numbered in [row offset, row limit) are written as one-document rows through the searcher's
 * document stream, and the others only keep the stream alive. It counts hits and tracks the top
 * score, ends the documents after the search, and stores both totals in the search docs.
 */
package com.bradato.lucene.search.stream;

import com.bradato.lucene.search.BradatoCollector;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.SearchDocs;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.row.RowContext;
import com.bradato.lucene.search.row.RowDocs;
import com.bradato.lucene.search.row.RowDocumentBuilder;
import com.bradato.lucene.session.Session;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

public final class ResultStream extends BradatoCollector {

  private int docBase;

  private final long startOffset;
  private final long maxOffset;

  private final StreamSearcher stream;
  private final RowDocumentBuilder rowBuilder;
  private final RowDocs currentRow = new RowDocs(1);
  private final int localPort;

  private long rows = 0;
  private float maxScore = 0;

  public ResultStream(StreamSearcher stream) throws IOException {
    this.stream = stream;
    this.startOffset = stream.getRowOffset();
    this.maxOffset = stream.getRowLimit();
    this.localPort = stream.getLocalPort();
    this.rowBuilder = RowContext.getDefault().resolve(stream.documentStream().reader());
  }

  @Override
  public void setSession(Session session) {
    // The session port fills the single slot of the depth-1 row.
    this.currentRow.ports[0] = session.getLocalPort();
  }

  @Override
  public void setSegment(LeafReaderContext context) throws IOException {
    // Segment doc ids are local; docBase turns them into index-wide ids in collect.
    this.docBase = context.docBase;
  }

  @Override
  public void collect(int doc) throws IOException {
    final long rowOffset = rows;
    // The score is read before the branch so skipped hits still count toward maxScore.
    final float score = scorer.score();
    // maxOffset is compared as an absolute hit number: offset 10 and limit 20 write hits numbered
    // 10 through 19.
    if (rowOffset < startOffset || rowOffset >= maxOffset) {
      stream.keepAlive();
    } else {
      this.currentRow.docs[0] = docBase + doc;
      this.stream.setChildren(currentRow, localPort);
      this.stream.writeDocument(rowBuilder, currentRow, score, null);
    }
    if (score > maxScore) {
      maxScore = score;
    }
    rows++;
  }

  @Override
  public SyncMode postSearch() throws IOException {
    this.stream.endDocuments();
    return SyncMode.NOSYNC;
  }

  @Override
  public void collect(QuerySearcher searcher, BradatoWeight weight, SearchDocs docs) throws IOException {
    docs.setTotalRows(rows);
    docs.setMaxScore(maxScore);
  }

}
