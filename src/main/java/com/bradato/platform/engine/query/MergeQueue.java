/*
 * Merges rows from several QueryChannel columns into one ordered stream, one row at a time. Each
 * column has a cursor (rowIter) and an exclusive end (lengths). The queue holds column indices in
 * merge order, and the subclass's setTop and lessThan decide that order. Call add for each column,
 * then reset before reading doc, engine, score or values, then next to advance.
 */
package com.bradato.platform.engine.query;

abstract class MergeQueue {
  private final QueryChannel[] columns;
  private final int length;
  
  private int rows = 0;
  /**
   * Column indices in merge order. Only the first size entries are live, and queue[0] is the
   * column whose row comes next.
   */
  private final int[] queue;
  private final int[] lengths;
  private final int[] rowIter;
  private int topColumn = 0;
  private int topRow = 0;
  private int size = 0;
  
  public MergeQueue(final int size) {
    this.length = size;
    this.columns = new QueryChannel[size];
    this.queue = new int[size];
    this.lengths = new int[size];
    this.rowIter = new int[size];
  }
  
  public final int rows() {
    return rows;
  }
  
  public final int doc() {
    return topRow;
  }
  
  public final int engine() {
    return topColumn;
  }
  
  public final float score() {
    return columns[topColumn].score(topRow);
  }
  
  protected abstract boolean validate(QueryChannel engine);
  
  public final float score(final int column) {
    return columns[column].score(rowIter[column]);
  }
  
  public final String[] values() {
    return columns[engine()].sort(doc());
  }
  
  public final String[] values(final int column) {
    return columns[column].sort(rowIter[column]);
  }
  
  public final void add(final QueryChannel engine, final int column) {
    add(engine, column, 0, engine.rows());
  }
  
  /**
   * Only [start, end) is merged, and rows grows by its length: start 3, end 7 adds 4. A channel
   * that validates but has an empty range is stored in columns yet never queued.
   */
  public final void add(final QueryChannel engine, final int column, final int start, final int end) {
    if(validate(engine)) {
      columns[column] = engine;
      
      if(start < end) {
        rows += end - start;
        insert(column, start, end);
      }
    }
  }
  
  // Places the column into the sorted queue according to its current row.
  private void insert(final int column, final int start, final int end) {
    rowIter[column] = start;
    lengths[column] = end;
    setTop(column);
    
    // setTop(column) has just made this column the comparison key, so lessThan(queue[i]) finds the
    // first queued column it precedes. The shift writes up to queue[size], so each column index
    // should be queued at most once.
    for(int i=0;i<size;i++) {
      if(lessThan(queue[i])) {
        for(int j=size;j>i;j--) {
          queue[j] = queue[j-1];
        }
        
        queue[i] = column;
        size++;
        return;
      }
    }

    queue[size] = column;
    size++;
  }
  
  /**
   * Loads the top of the queue into topColumn and topRow. Returns false if no column was queued.
   */
  public final boolean reset() {
    topColumn = queue[0];
    topRow = rowIter[topColumn];
    return size > 0;
  }
  
  // Advances the top column and re-sorts it into the queue; drops it once exhausted.
  public final boolean next() {
    // When the top column still has rows, it becomes the key again. Columns it does not precede
    // slide one slot left until its place is found.
    topRow = ++rowIter[topColumn];
    if(topRow < lengths[topColumn]) {
      setTop(topColumn);
      
      for(int i=1;i<size;i++) {
        final int column = queue[i];
        if(lessThan(column)) {
          queue[i-1] = topColumn;
          topColumn = queue[0];
          topRow = rowIter[topColumn];
          return true;
        }
        
        queue[i-1] = column;
      }
      
      queue[size-1] = topColumn;
      topColumn = queue[0];
      topRow = rowIter[topColumn];
      return true;
    } else {
      // The top column is exhausted and leaves the queue, with the others shifted left.
      for(int i=1;i<size;i++) {
        queue[i-1] = queue[i];
      }
      
      size--;
      if(size > 0) {
        topColumn = queue[0];
        topRow = rowIter[topColumn];
        return true;
      } else {
        return false;
      }
    }
  }
  
  /**
   * insert and next call setTop on the moving column before comparing it with other queued columns
   * through lessThan.
   */
  protected abstract void setTop(final int column);
  protected abstract boolean lessThan(final int i);
}
