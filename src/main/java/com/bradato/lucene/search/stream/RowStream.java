/*
 * Streams the rows produced by a row enumeration to the searcher's document output, applying the
 * requested row offset and limit. The parent fills the current row depth by depth through
 * setRowDoc and clearRowDoc, then calls flushRow once per candidate row, and the slot context
 * decides whether that row is complete. Without a sort, or with a zero limit, complete rows are
 * written as they arrive. With a sort they are kept in a RowArray, spilled to a temp file as
 * sorted runs whenever it fills, and merged in collect. The document stream is ended in postSearch
 * on the first path and in postCollect on the second.
 */
package com.bradato.lucene.search.stream;

import com.bradato.lucene.search.BradatoCollector;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.SearchDocs;
import com.bradato.lucene.search.SearchDocsRequest;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.row.RowCollector;
import com.bradato.lucene.search.row.RowContext;
import com.bradato.lucene.search.row.RowDocs;
import com.bradato.lucene.search.row.RowDocumentBuilder;
import com.bradato.lucene.search.row.RowEnum;
import com.bradato.lucene.search.row.SlotContext;
import com.bradato.lucene.search.row.SlotState;
import com.bradato.lucene.search.sort.SortInfo;
import com.bradato.lucene.store.TempFile;
import com.bradato.sdk.search.Sort;

import java.io.IOException;

public final class RowStream extends RowCollector {

  private final StreamSearcher searcher;

  private final int bufferSize;

  private final RowArray buffer;

  /**
   * Front of the merge list of sorted runs spilled to the temp file; stays null until the
   * in-memory buffer first fills.
   */
  private BufferList<RowBuffer> head;

  private final TempFile temp;

  private final String[] sortValues;

  private final SlotContext slots;

  private final TieBreaker tieBreaker;

  private final RowDocumentBuilder rowBuilder;

  // Local storage
  private final RowDocs currentRow;
  /**
   * These alias currentRow's arrays, so setRowDoc and clearRowDoc change the row that
   * writeDocument later emits.
   */
  private final int[] currentPorts;
  private final int[] currentDocs;

  /**
   * Exclusive end of the rows to emit, counted from the first row and including those skipped
   * before startOffset: with offset 10 and limit 15 only rows 10 to 14 are written.
   */
  private final long maxOffset;
  private final long startOffset;

  /**
   * Counts every complete row, including rows past the limit, and is reported as the total in
   * collect.
   */
  private long totalRows = 0;
  private float maxScore = 0.0f;

  public RowStream(StreamSearcher searcher, SearchDocsRequest request, RowEnum nodes) throws IOException {
    super(searcher, nodes);
    this.searcher = searcher;
    this.maxOffset = searcher.getRowLimit();
    this.startOffset = searcher.getRowOffset();
    RowContext rowContext = nodes.getRowContext(this);

    this.currentRow = new RowDocs(nodes.getDepth() + 1);
    this.currentPorts = currentRow.ports;
    this.currentDocs = currentRow.docs;

    Sort[] sort = request.getSort();
    // Buffer documents if asked to sort and limit
    if(maxOffset == 0 || sort == null || sort.length == 0){
      bufferSize = 0;
    } else {
      bufferSize = searcher.getBufferSize();
    }
    SortInfo sortInfo = new SortInfo(searcher, request, bufferSize);
    this.slots = new SlotContext(searcher, sortInfo, sort, rowContext);
    this.sortValues = searcher.getSortVector();

    if(bufferSize > 0){
      this.buffer = new RowArray(searcher, slots, maxDepth+1);
      this.tieBreaker = new TieBreaker(sort);
      this.temp = searcher.register(new TempFile(searcher.getTempDirectory()));
    } else {
      this.buffer = null;
      this.tieBreaker = null;
      this.temp = null;
    }

    this.rowBuilder = rowContext.resolve(searcher.documentStream().reader());

  }

  @Override
  public void setRowDoc(int depth, int port, int doc)
          throws IOException {
    currentPorts[depth] = port;
    currentDocs[depth] = doc;
  }

  @Override
  public void clearRowDoc(int depth) throws IOException {
    currentDocs[depth] = -1;
  }

  @Override
  public void flushRow(float score) throws IOException {

    // manage scope
    slots.addScore(score);
    slots.addRow(currentPorts, currentDocs);

    // flush() is true only once the accumulated row is complete; otherwise only the keep-alive is
    // sent and the row is not counted.
    if(slots.flush()){

      if(bufferSize > 0){
        // A full buffer is flushed to the temp file as one run, with the limit passed along, and
        // that run joins the merge list; the temp file is created on the first spill only.
        if(buffer.size == bufferSize){
          if(head == null){
            this.temp.create();
            this.head = new BufferList<RowBuffer>(buffer.flush(temp, maxOffset), new SortRowComparator(tieBreaker));
          } else {
            head = head.insert(buffer.flush(temp, maxOffset));
          }
        }
        buffer.addRow(score, currentPorts, currentDocs);
        searcher.keepAlive();
      } else {
        // Unsorted rows are written in arrival order until the limit; later rows are still counted
        // in totalRows.
        if(totalRows < maxOffset){
          writeDocument(totalRows, score);
        } else {
          // TODO: Figure out how we can we have totalRows < totalHits without buffering
          searcher.keepAlive();
        }
      }

      maxScore = Math.max(score, maxScore);
      totalRows++;
    } else {
      searcher.keepAlive();
    }
  }

  @Override
  public SyncMode postSearch() throws IOException {
    // Unbuffered rows were already written during flushRow, so the stream can end here; buffered
    // rows are only written in collect, so postCollect ends the stream instead.
    if(bufferSize == 0) searcher.endDocuments();
    return super.postSearch();
  }

  @Override
  public void collect(QuerySearcher searcher, BradatoWeight weight, SearchDocs docs)
      throws IOException {

    docs.setTotalRows(totalRows);
    docs.setMaxScore(maxScore);

    if(bufferSize > 0 && totalRows > 0) {

      try{
        long rows = 0;
        RowBuffer last = null;
        // Prepares the rows still in memory for reading before they join the merge as the final
        // run.
        buffer.reset();
        if(this.head != null){
          temp.open();
          head = head.insert(buffer);
          // While more than one run remains, the front run's current row is written and
          // head.next() supplies the list to continue from; the single remaining run is drained by
          // the loop below.
          while(rows < maxOffset && head.next != null){
            writeDocument(rows, head.element.score(),
                head.element.row(currentRow), head.element.state());
            head = head.next();
            rows++;
          }
          last = head.element;
        } else {
          head = new BufferList<RowBuffer>(buffer, new SortRowComparator(tieBreaker));
          last = buffer;
        }

        // Starts true because the last run is positioned on a row; next() then reports whether
        // another row follows.
        boolean nextRow = true;
        while(rows < maxOffset && nextRow){
          writeDocument(rows, last.score(), last.row(currentRow), last.state());
          nextRow = last.next();
          rows++;
        }
      } finally {
        // All runs are closed even when writing a row fails.
        BufferList.close(head);
      }
    }
  }

  @Override
  public SyncMode postCollect() throws IOException {
    if(bufferSize > 0) searcher.endDocuments();
    return super.postCollect();
  }

  private void writeDocument(long rowOffset, float score) throws IOException {
    // Rows before the offset are counted by the caller but not written.
    if(rowOffset >= startOffset) {
      setChildren(searcher.attributes, currentRow);
      searcher.writeDocument(rowBuilder, currentRow, score, null);
    }
  }

  private void writeDocument(long rowOffset, float score, RowDocs row, SlotState[] state) throws IOException {
    if(rowOffset >= startOffset) {
      // Copies each sort slot's value for this row so the output carries its sort keys; state
      // needs at least sortValues.length entries.
      if(sortValues != null){
        for(int i = 0; i < sortValues.length; i++){
          sortValues[i] = state[i].getValue();
        }
      }
      setChildren(searcher.attributes, row);
      searcher.writeDocument(rowBuilder, row, score, sortValues);
    }
  }

}
