package com.bradato.lucene.search.groupby;

import com.bradato.lucene.search.row.SlotState;

import java.io.IOException;

/**
 * Iterates over group offsets and sort states, in group sort order.
 */
interface SortGroupEnum {

  /**
   * Move to the next group.
   *
   * @return True if there is a next group.
   * @throws IOException
   */
  boolean next() throws IOException;

  /**
   * Get the values of the sort slots of this group.
   */
  SlotState[] state() throws IOException;

  /**
   * Get the offset of the group state.
   *
   * @return Offset in the group data file.
   */
  long offset();
}
