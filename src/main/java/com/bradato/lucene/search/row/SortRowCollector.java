/*
 * Collects rows and keeps them in sort order or in arrival order. Each flushed row passes its
 * score and docs to the SlotContext; accepted rows get an increasing ID and go either into a
 * bounded SortRowQueue or into the first 1000 entries of fixed arrays. After the search, collect
 * moves the kept rows into the results with their scores, child documents and, for multi-partition
 * searches with a queue, their sort values.
 */
package com.bradato.lucene.search.row;

import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.SearchDocs;
import com.bradato.lucene.search.attributes.AttributeCollector;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.sort.SortInfo;
import com.bradato.sdk.search.Sort;

import java.io.IOException;
import java.util.Arrays;

/**
 * Implements a collector for rows.
 *
 */
public final class SortRowCollector extends RowCollector { 

  /**
   * Level table IDs filled by resolving the enumeration with this collector as its sink.
   */
  private final RowContext rowContext;
  private final SortRowQueue<Row> queue;
  private final SlotContext slots;
  
  /**
   * Counts accepted rows; used as the row ID.
   */
  private long rowId = 0L;
  /**
   * Scratch row that setRowDoc fills before each flushRow.
   */
  private Row current;
  private float[] rowScores = null;
  private RowDocs[] rows = null;
  /**
   * Number of rows held in rows and rowScores.
   */
  private int rowCount = 0;

  public SortRowCollector(QuerySearcher searcher, RowEnum nodes, Sort[] sort, SortInfo info) throws IOException { 
    super(searcher, nodes);
    this.rowContext = nodes.getRowContext(this);
    this.slots = new SlotContext(searcher, info, sort, rowContext);
    // A queue is only built when both slots and sort fields exist; otherwise the first 1000
    // accepted rows are kept in arrival order.
    if (info.slots > 0 && sort.length > 0) {
      this.queue = new SortRowQueue<Row>(info, this.slots);
    } else {
      this.queue = null;
      rows = new RowDocs[1000];
      rowScores = new float[1000];
    }
    // One entry for the root plus one per level of the enumeration.
    current = new Row(maxDepth+1);
  }

  @Override
  public void setRowDoc(int depth, int port, int doc) {
    this.current.ports[depth] = port;
    this.current.docs[depth] = doc;
  }

  @Override
  public void clearRowDoc(int depth) {
    // Only the doc is set to -1; the port stays as it was.
    this.current.docs[depth] = -1;
  }
  
  @Override
  public void flushRow(float score) throws IOException {
    
    slots.addScore(score);
    slots.addRow(current.ports, current.docs);

    if (slots.flush()) {
      
      current.id = this.rowId;
      current.score = score;
      
      if (queue != null) {
        // Null means no row came back from the queue, so current is replaced by a copy and later
        // setRowDoc calls do not change the row just inserted.
        Row previous = queue.insertRow(current);
        if (previous == null) {
          current = new Row(current);
        } else if (previous != current) {
          // A returned row other than current is reused as the scratch row after taking current's
          // contents.
          previous.copy(current);
          this.current = previous;
        }
      } else if (rowCount < rows.length) {
        // Arrays are copied because current is reused for the next row.
        rows[rowCount] = new RowDocs(Arrays.copyOf(current.ports, current.ports.length), Arrays.copyOf(current.docs, current.docs.length));
        rowScores[rowCount] = score;
        rowCount++;
      }
      // Only rows accepted by flush advance the ID.
      this.rowId++;
    }
   
  }
  
  @Override
  public void collect(QuerySearcher searcher, BradatoWeight weight, SearchDocs results) throws IOException {

    final boolean multiPartition = searcher.isMultiPartition();

    // Set totals for facets.
    results.setTotalRows(this.slots.getTotalRows());
    results.setMaxScore(this.slots.getMaxScore());

    int[] rowSlots = null;
    if (queue != null) {
      rowCount = queue.size();
      rows = new RowDocs[rowCount];
      rowSlots = new int[rowCount];
      rowScores = new float[rowCount];
      // Fills from the last index backwards, so the first row popped lands at rowCount-1.
      for (int i = rowCount-1; i > -1; i--) {
        Row slot = queue.pop();
        rows[i] = new RowDocs(slot.ports, slot.docs);
        rowSlots[i] = slot.slot;
        rowScores[i] = slot.score;
      }
    }
    
    results.startRowDocs(rowContext, this.rowCount);
    
    // Get the child attribute collector and attach children to every row in the result set.
    AttributeCollector attrs = weight.children(searcher);

    // Sort values go with the rows only for multi-partition searches that used the queue; rowSlots
    // stays null in the arrival-order case.
    if (multiPartition && rowSlots != null) {
      results.enableSort();
      for (int i = 0; i < rowCount; i++) {
        RowDocs row = rows[i];
        this.setChildren(attrs, row);
        results.add(rowScores[i], row, this.slots.getValues(rowSlots[i]));
      }
    } else {
      for (int i = 0; i < rowCount; i++) {
        RowDocs row = rows[i];
        this.setChildren(attrs, row);
        results.add(rowScores[i], row);
      }
    }
    
  }
  
  /**
   * Queue entry holding the ports and docs of each level; copy overwrites in place and needs
   * arrays of equal length.
   */
  private final static class Row extends SortRow {

    // Factors that define a row.
    private final int[] docs;
    private final int[] ports;

    public Row(int depth) {
      docs = new int[depth];
      ports = new int[depth];
    }
    
    /**
     * The ID and slot are not copied; flushRow sets the ID before the next insert.
     */
    public Row(Row other) {
      this.score = other.score;
      this.docs = new int[other.docs.length];
      this.ports = new int[other.ports.length];
      System.arraycopy(other.docs, 0, this.docs, 0, this.docs.length);
      System.arraycopy(other.ports, 0, this.ports, 0, this.ports.length);
    }
    
    public void copy(Row other) {
      this.score = other.score;
      System.arraycopy(other.docs, 0, this.docs, 0, this.docs.length);
      System.arraycopy(other.ports, 0, this.ports, 0, this.ports.length);
    }
  }

}
