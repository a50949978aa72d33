/*
 * Collects every matching document with its score, then writes the documents to the searcher's
 * document stream, highest score first and lower doc id first on ties, within the row offset and
 * limit. Hits go into a fixed-size ScoreDocArray; each time it fills, it is sorted and spilled to
 * a shared temp file as a run, and the runs are kept in a BufferList ordered by
 * ScoreDocComparator. collect(QuerySearcher, ...) adds the in-memory remainder as a final run,
 * merges all runs and reports the hit count and the top score. postCollect then ends the document
 * stream.
 */
package com.bradato.lucene.search.stream;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.search.BradatoCollector;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.SearchDocs;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.row.RowContext;
import com.bradato.lucene.search.row.RowDocs;
import com.bradato.lucene.search.row.RowDocumentBuilder;
import com.bradato.lucene.session.Session;
import com.bradato.lucene.store.TempFile;

import java.io.Closeable;
import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

public final class ScoreDocStream extends BradatoCollector implements Closeable {

  /*
   * Collection state
   */
  private long hits = 0;
  /**
   * Offset of the current segment, added to segment-relative doc ids so that runs hold index-wide
   * ids.
   */
  private int docBase;
  private BufferList<ScoreDocBuffer> head;

  /*
   * Sorting state
   */
  private final ScoreDocArray buffer;
  private final int bufferSize;

  private final long maxOffset;
  private final long startOffset;

  private final StreamSearcher searcher;

  /*
   * Stored Fields positions
   */
  private final String[] sortValues;

  private final TempFile temp;

  private final RowDocs currentRow = new RowDocs(1);
  private final RowDocumentBuilder rowBuilder;

  /**
   * Port used when attaching children to each written row.
   */
  private final int localPort;

  public ScoreDocStream(StreamSearcher searcher) throws IOException {
    this.searcher = searcher;

    this.bufferSize = searcher.getBufferSize();
    this.sortValues = searcher.getSortVector();
    this.maxOffset = searcher.getRowLimit();
    this.startOffset = searcher.getRowOffset();
    this.localPort = searcher.getLocalPort();

    this.buffer = new ScoreDocArray(searcher.getResources(), bufferSize);

    this.head = null;

    this.temp = new TempFile(searcher.getTempDirectory());
    searcher.register(this);

    this.rowBuilder = RowContext.getDefault().resolve(searcher.documentStream().reader());
  }

  @Override
  public void setSession(Session session) {
    // Only the port of the single-depth row is set per session; the doc is set for each written
    // row.
    this.currentRow.ports[0] = session.getLocalPort();
  }

  @Override
  public void setSegment(LeafReaderContext context) throws IOException {
    docBase = context.docBase;
  }

  @Override
  public void collect(int doc) throws IOException {
    // Spills before adding, so a full buffer never receives another entry; the temp file is
    // created on the first spill only.
    if(buffer.size == bufferSize){
      if(head == null){
        this.temp.create();
        this.head = new BufferList<ScoreDocBuffer>(buffer.flush(temp), new ScoreDocComparator());
      } else {
        head = head.insert(buffer.flush(temp));
      }
    }
    searcher.keepAlive();
    buffer.add(docBase + doc, scorer.score());
    // Counts all matches, not only those that will be written.
    hits++;
  }

  @Override
  public void collect(QuerySearcher context, BradatoWeight weight, SearchDocs docs)
      throws IOException {

    try{
      float maxScore = 0;
      int rows = 0;
      buffer.reset();
      ScoreDocBuffer last = null;
      if(this.head != null){
        temp.open();
        head = head.insert(buffer);
        // After the final run is inserted the front of the list holds the highest score, which is
        // reported as maxScore.
        maxScore = head.element.topScore;
        while(rows < maxOffset && head.next != null){
          writeDocument(rows, head.element.topDoc, head.element.topScore);
          head = head.next();
          rows++;
        }
        last = head.element;
      } else {
        head = new BufferList<ScoreDocBuffer>(buffer, new ScoreDocComparator());
        maxScore = buffer.topScore;
        last = buffer;
      }

      // Checked first so that an empty remainder writes nothing.
      boolean nextRow = last.hasNext();
      while(rows < maxOffset && nextRow){
        writeDocument(rows, last.topDoc, last.topScore);
        nextRow = last.next();
        rows++;
      }
      docs.setTotalRows(hits);
      docs.setMaxScore(maxScore);
    } finally {
      BufferList.close(head);
    }
  }

  @Override
  public SyncMode postCollect() throws IOException {
    searcher.endDocuments();
    return SyncMode.NOSYNC;
  }

  private void writeDocument(long rowOffset, int doc, float score) throws IOException {
    if(rowOffset >= startOffset) {
      if(sortValues != null){
        // The score is the only sort key, encoded by NumberUtils.
        sortValues[0] = NumberUtils.encodeFloat7bit(score);
      }
      currentRow.docs[0] = doc;
      searcher.setChildren(currentRow, localPort);
      searcher.writeDocument(rowBuilder, currentRow, score, sortValues);
    }
  }

  @Override
  public void close() {
    temp.delete();
  }

  private final static class ScoreDocComparator extends BufferComparator {
    @Override
    public int compare(StreamBuffer a, StreamBuffer b) {
      // Higher scores come first; equal scores put the lower rowid first, and the comparator never
      // returns 0.
      if(a.score() > b.score()){
        return -1;
      } else if(a.score() == b.score()){
        return a.rowid() < b.rowid() ? -1 : 1;
      } else {
        return 1;
      }
    }
  }

}
