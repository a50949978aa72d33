package com.bradato.lucene.search.groupby;

import com.bradato.lucene.search.BradatoCollector;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.SearchDocs;
import com.bradato.lucene.search.SearchDocsRequest;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.row.RowCollector;
import com.bradato.lucene.search.row.RowEnum;
import com.bradato.lucene.search.row.SlotState;
import com.bradato.lucene.search.sort.SortInfo;

import java.io.IOException;

/**
 * Defines a collector that sorts the collected groups and adds the top
 * groups to the result set.
 */
public final class SortGroupCollector extends RowCollector {

  private final GroupByIndex groups;
  private final SortGroupContext groupFields;
  private final int rows;

  public SortGroupCollector(QuerySearcher searcher, RowEnum nodes, SearchDocsRequest request, int rows)
          throws IOException {
    super(searcher, nodes);

    this.rows = rows;

    // The group index and its select context.
    this.groups = searcher.getGroupBy(nodes);
    // The select context is the innermost one. The filter and sort contexts wrap it in that order,
    // so sort sees only groups the filter keeps.
    GroupContext base = new SelectGroupContext(groups.rowContext, searcher.getGroupBySelect());

    // Apply any global filters
    base = FilterGroupContext.valueOf(searcher, base, request.getGroupByFilter());
      
    // The sort state.
    SortInfo info = new SortInfo(searcher, request, searcher.getBufferSize());
    this.groupFields = new SortGroupContext(searcher.getTempDirectory(), base, info, request.getSort());
    // The index uses the sort context, so group state flows through the sort arguments.
    groups.setGroupContext(groupFields);
  }

  /**
   * Set the current state of the visitor.
   *
   * @param depth Table index
   * @param port Port index
   * @param row Row index
   */
  @Override
  public void setRowDoc(int depth, int port, int row) {
    groups.setRowDoc(depth, port, row);
  }

  /**
   * Unused.
   */
  @Override
  public void clearRowDoc(int depth) {
    // Group collection is driven only through setRowDoc, so per-row clearing and flushing are not
    // supported here.
    throw new UnsupportedOperationException();
  }

  /**
   * Unused.
   */
  @Override
  public void flushRow(float score) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * Synchronous.
   */
  @Override
  public BradatoCollector.SyncMode postSearch() throws IOException {
    return BradatoCollector.SyncMode.SYNC;
  }

  /**
   * Empty. Just block.
   * @throws IOException
   */
  @Override
  public BradatoCollector.SyncMode postCollect() throws IOException {
    return BradatoCollector.SyncMode.SYNC;
  }

  /**
   * Sort the committed groups and add the top groups to the result set.
   */
  @Override
  public final void collect(QuerySearcher searcher, BradatoWeight weight, SearchDocs docs)
          throws IOException {

    try {
      boolean multiPartition = searcher.isMultiPartition();

      GroupEnum iter = groups.commit(searcher);
      // An empty commit returns early, but the finally block still closes the sort context.
      if(iter.nextGroup() == false) {
        // Group by found no rows, don't bother sorting/scoring
        docs.startGroupDocs(0);
        // Enabled even with no groups so distributed merging sees a consistent result shape.
        if (multiPartition) {
          docs.enableSort();
        }
        return;
      }

      long totalGroups = 0;
      float maxScore = Float.NEGATIVE_INFINITY;
      // The depth argument is the table count, which is one more than the deepest table index.
      this.groupFields.startGroups(searcher, this.maxDepth + 1); // build the group state machine.
      do {
        // Only groups accepted by the context are counted.
          if (groupFields.addGroup(iter)) {
            totalGroups++;
            // The max score covers kept groups only; it stays negative infinity if none are kept.
            maxScore = Math.max(iter.score(), maxScore);
          }
      } while (iter.nextGroup());

      // Caps at rows without overflow, since the cast happens only when totalGroups is below an
      // int.
      final int count = totalGroups < rows ? (int)totalGroups : rows;

      docs.setTotalRows(totalGroups);
      docs.setMaxScore(maxScore);
      docs.startGroupDocs(count);
      if(multiPartition) {
        // In distributed mode the sort values are returned for merging.
        docs.enableSort();
      }

      // Walk the top N group offset/state pairs and add them to the result set.
      boolean hasNext = true;
      SortGroupEnum result = groupFields.finishGroups();
      // The first group is current on entry, and hasNext is checked before each load. Iteration
      // stops at count or when the enum runs out.
      for(long groupOffset=0; groupOffset < count && hasNext; groupOffset++, hasNext = result.next()) {
        groupFields.loadResult(result.offset());
        if(multiPartition) {
          // pass the sort values as strings along with the group
          SlotState[] state = result.state();
          String[] sortValue = new String[state.length];
          for(int i=0; i < sortValue.length; i++)
            sortValue[i] = state[i].getValue();
          // Group scores are reported as 0. Ordering comes from the sort values.
          docs.addGroup(0.0F, groupFields.getDocument(), sortValue);
        } else {
          docs.addGroup(0.0F, groupFields.getDocument());
        }
      }
    } finally {
      // Always runs, so temporary files and buffers are released even on failure.
      groupFields.close();
    }
  }
}
