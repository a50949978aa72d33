/*
 * Orders row runs by their current sort slot values, slot by slot, and falls back to the tie
 * breaker on row ids when every slot is equal.
 */
package com.bradato.lucene.search.stream;

import com.bradato.lucene.search.row.SlotState;

import java.io.IOException;

public class SortRowComparator extends BufferComparator {

  private final TieBreaker t;

  public SortRowComparator(TieBreaker t){
    this.t = t;
  }

  @Override
  public int compare(StreamBuffer a, StreamBuffer b) throws IOException {
    SlotState[] sa = a.state();
    SlotState[] sb = b.state();
    int cmp = sa[0].compareTo(sb[0]);
    int i = 0;
    // Needs a non-empty state, and b's state at least as long as a's.
    do {
      cmp = sa[i].compareTo(sb[i]);
      i++;
    } while(i < sa.length && cmp == 0);
    if(cmp == 0){
      return t.compare(a.rowid(), b.rowid());
    } else {
      return cmp;
    }
  }

}
