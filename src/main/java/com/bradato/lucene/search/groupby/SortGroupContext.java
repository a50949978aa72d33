package com.bradato.lucene.search.groupby;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.row.RowDocs;
import com.bradato.lucene.search.row.SlotContext;
import com.bradato.lucene.search.row.SlotState;
import com.bradato.lucene.search.row.SortRowSlots;
import com.bradato.lucene.search.sort.SortInfo;
import com.bradato.lucene.search.stream.BufferList;
import com.bradato.lucene.search.stream.SortRowComparator;
import com.bradato.lucene.search.stream.TieBreaker;
import com.bradato.lucene.store.TempDirectory;
import com.bradato.lucene.store.TempFile;
import com.bradato.lucene.util.Flushable;
import com.bradato.lucene.util.Flushables;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.Sort;
import com.bradato.sdk.search.fields.FieldExpression;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.BytesRef;

/**
 * Defines a context that sorts groups by their sort fields.
 *
 * <p>Group data is written to a temporary data file. When the group array
 * fills up, it is flushed to a temporary index file as a sorted buffer, and
 * the buffers are merged when the groups are finished.
 */

public final class SortGroupContext implements GroupContext {
  private final GroupContext base;

  // group by table arguments
  private final SortRowSlots[] slots;
  
  /**
   * Tie results follow the direction of the last sort key, so equal groups keep arrival order
   * ascending or reversed descending.
   */
  private final int defaultGreaterThan;
  private final int defaultLessThan;

  // current select state
  private final Flushable rowSink;
  private final Flushable groupSink;
  private final FieldArgument[] args;

  // temporary group data files: the group data and the sorted group index.
  private final TempFile datFile;
  /**
   * The index file is created only when the group array first overflows.
   */
  private final TempFile idxFile;

  /**
   * Tie breaker used for the multi-segment merge.
   */
  private final TieBreaker groupBreaker;

  /**
   * Multi-segment group enumerator.
   */
  private BufferList<GroupBuffer> buffers = null;

  /**
   * Current group array. Group data is written to it during the collection
   * phase and then read from it in the ordered group result generation phase.
   */
  private GroupArray group;

  /**
   * Require a group by field list.
   *
   * @param base Group context to wrap.
   * @throws IOException If the field arguments cannot be compiled.
   */
  public SortGroupContext(TempDirectory temp, GroupContext base, SortInfo info, Sort[] sort)
          throws IOException {

    this.base = base;
    this.datFile = new TempFile(temp);
    this.idxFile = new TempFile(temp);

    // Create the sort arguments.
    Flushable rs = null;
    Flushable gs = null;

    // create a set of row slots for all sort field arguments
    this.slots = new SortRowSlots[sort.length];
    this.args = new FieldArgument[sort.length];
    DocumentBuilder builder = base.builder();
    for(int i=0; i < slots.length; i++) {
      FieldExpression sortExpr = sort[i].getField();
      this.args[i] = builder.newArgument(sortExpr);
      this.slots[i] = SlotContext.newSortRowSlots(args[i].getType(), info, builder.getSortOrder(sort[i]));
      this.args[i].setParent(slots[i], 0);
      rs = Flushables.valueOf(rs, args[i].scalarSink());
      gs = Flushables.valueOf(gs, args[i].aggregateSink());
    }
    
    // Reads the last sort entry, so at least one sort must be given or this throws.
    if (sort[sort.length - 1].isDescending()) {
      defaultLessThan = 1;
      defaultGreaterThan = -1;
    } else {
      defaultLessThan = -1;
      defaultGreaterThan = 1;
    }

    // create a comparator for total order collation
    this.groupBreaker = new TieBreaker(sort);

    // The accumulated row and group sinks of all sort arguments are resolved into one each.
    rowSink = Flushables.resolve(rs);
    groupSink = Flushables.resolve(gs);
  }

  @Override
  public GroupContext compile() throws IOException {
    base.compile();
    return this;
  }

  @Override
  public void close() {
    // Nested finally blocks make each later cleanup step run even if an earlier one throws.
    try {
      // close the base context
      base.close();
    } finally {
      try {
        // close the group array
        if(this.group != null) {
          this.group.close();
          this.group = null;
        }
      } finally {
        try {
          // close the merge buffers and delete the temporary files
          try {
              BufferList.close(buffers);
              buffers = null;
          } finally {
            datFile.delete();
          }
        } finally {
          idxFile.delete();
        }
      }
    }
  }

  /**
   * Start collecting groups.
   *
   * @param searcher The searcher.
   * @param depth Row depth.
   */
  public void startGroups(QuerySearcher searcher, int depth) throws IOException {
    // The data file is created before any group is written by addGroup.
    this.group = new GroupArray(searcher, this, depth);
    this.datFile.create();
  }

  /**
   * Add a new group. When the group array is full, it is flushed to the
   * index file as a sorted buffer.
   *
   * @param iter The group data to include.
   * @return True if the group was kept.
   */
  public boolean addGroup(GroupEnum iter) throws IOException {
    // first, flush the unsorted group array
    if(this.group.isFull()) {

      // The full array is flushed as a sorted run before a new group is added, so the current
      // group always has room.
      if(buffers == null) {
        // first flushed buffer starts the merge list
        this.idxFile.create();
        buffers = new BufferList<GroupBuffer>(group.flush(this.idxFile),
                new SortRowComparator(this.groupBreaker));
      } else {
        // insert the next flushed buffer into the merge list
        buffers = buffers.insert(group.flush(this.idxFile));
      }
    }

    // Starting the group, adding its state and flushing must happen in this order so the sort
    // arguments see all rows before the group sinks run.
    this.startGroup(iter.score(), iter.key());
    iter.addState(this);
    if(this.flushGroup()) {
      // The group was accepted, save it.
      this.group.writeGroup(this.datFile.getOutput());
      return true;
    } else {
      // Just wipe any partial row state.
      reset();
      return false;
    }
  }

  /**
   * Sort the group array and convert it to the returnable, read offset array.
   */
  public SortGroupEnum finishGroups() throws IOException {
    // The data file is reopened for reading because group offsets point into it.
    this.datFile.open();

    // Called before the buffers are checked, so the array is always readable as an enum or a run.
    group.reset();
    if(this.buffers != null) {
      // Groups were flushed, so merge the remaining group array with the
      // flushed buffers.
      this.idxFile.open();
      this.buffers = buffers.insert(group);
      // The array now belongs to the merge list and is closed through BufferList.close.
      this.group = null;

      return new MultiSegmentEnum();
    } else {
      // With no overflow, the array alone supplies the sorted order.
      return group;
    }
  }

  private final class MultiSegmentEnum implements SortGroupEnum {
    @Override
    public boolean next() throws IOException {
      // Advances the merge, and the merge list becomes null once exhausted. Callers must not call
      // offset or state after next returns false.
      buffers = buffers.next();
      return buffers != null;
    }

    @Override
    public long offset() {
      return buffers.top().offset();
    }

    @Override
    public SlotState[] state() {
      return buffers.top().state();
    }
  }

  /**
   * Top-level build fields.
   */
  @Override
  public DocumentBuilder builder() {
    return base.builder();
  }

  /**
   * Return a sort row slot snapshot for a group.
   *
   * @return Returns a row slot array.
   */
  public SlotState[] getState() {
    SlotState[] state = new SlotState[slots.length];
    for(int i=0; i < slots.length; i++) {
      state[i] = slots[i].getState();
    }
    return state;
  }

  /**
   * Seek the sort row slots to a value index in the stored state.
   *
   * @param state Map to the saved slot data.
   * @param slot Slot index to seek to.
   */
  public void seek(SlotState[] state, int slot) {
    for(int i=0; i < state.length; i++)
      state[i].seek(slot);
  }

  /**
   * Write the specified slot values to the output stream.
   *
   * @param output Output stream.
   * @param slot Index of the slot to write.
   * @throws IOException
   */
  public void write(IndexOutput output, int slot) throws IOException {
    for(int i=0; i < slots.length; i++)
      slots[i].write(output, slot);
  }

  /**
   * Insert the current slot values at the given slot.
   *
   * @param slot Slot represented by the current state.
   */
  public void insert(int slot) {
    for(int i=0; i < slots.length; i++)
      slots[i].insert(slot);
  }

  /**
   * Compare two sort row slots.
   *
   * @param a Slot offset.
   * @param b Slot offset.
   * @return Slot comparison.
   */
  public int compareSlots(int a, int b) {
    // Compares key by key and stops at the first difference. Assumes at least one slot.
    int i, c;
    i = 0;
    do {
      c = slots[i++].compare(a, b);
    } while(c == 0 && i < slots.length);
    if(c == 0) {
      // ties are broken by slot order, following the last sort direction
      return a < b ? defaultLessThan : defaultGreaterThan;
    } else {
      return c;
    }
  }

  /**
   * Save the final group state.
   *
   * @param output Stream.
   * @throws IOException
   */
  @Override
  public void saveResult(DataOutput output) throws IOException {
    base.saveResult(output);
  }

  /**
   * Restore the final state of one group.
   *
   * @param input Stream.
   * @throws IOException
   */
  @Override
  public void loadResult(DataInput input) throws IOException {
    base.loadResult(input);
  }

  /**
   * Restore the final state of one group from the data file.
   *
   * @param offset Stream state offset.
   * @throws IOException
   */
  public void loadResult(long offset) throws IOException {
    // Reads from the data file at an offset recorded when the group was written.
    loadResult(datFile.seek(offset));
  }

  /**
   * Save the group state and the sort argument state.
   *
   * @param output Stream.
   * @throws IOException
   */
  @Override
  public void save(DataOutput output) throws IOException {
    base.save(output);

    // The builder is not responsible for the sort arguments.
    // These have to be saved separately.
    for(int i=0; i < args.length; i++) {
      // Each slot is followed by its argument, in sort order. add() must read them back in the
      // same interleaved order.
      this.slots[i].saveState(output);
      this.args[i].saveState(output);
    }
  }

  /**
   * Add a saved group state and sort argument state to the current group.
   *
   * <p>TODO: this implementation is ok for simple data types but DocumentBuilders
   * with complex data types will need to manage build collection state in
   * order to append them.
   *
   * @param input Stream.
   * @throws IOException
   */
  @Override
  public void add(DataInput input) throws IOException {
    base.add(input);

    for(int i=0; i < args.length; i++) {
      this.slots[i].addState(input);
      this.args[i].addState(input);
    }
  }

  /**
   * Start a new group in the base context.
   * 
   * @param score The current group score.
   * @param key The current group key.
   * @throws IOException
   */
  @Override
  public void startGroup(float score, BytesRef key) throws IOException {
    base.startGroup(score, key);
  }

  /**
   * Add the current row to the group and flush the row sinks of the sort
   * arguments.
   *
   * @param row Indexed row data
   * @throws IOException
   */
  @Override
  public void addRow(RowDocs row) throws IOException {
    base.addRow(row);
    // The base row sink is flushed before the sort argument sinks.
    rowSink.flush();
  }

  /**
   * Flush the group sinks of the sort arguments and then the base context.
   *
   * @return True if the base context keeps the group.
   * @throws IOException
   */
  @Override
  public boolean flushGroup() throws IOException {
    // The sort aggregates are flushed before the base decides whether to keep the group.
    groupSink.flush();
    return base.flushGroup();
  }

  /**
   * The group document suitable for marshaling.
   *
   * @return Document.
   */
  @Override
  public SearchDocument getDocument() throws IOException {
    return base.getDocument();
  }

  /**
   * Reset the base context and the sort arguments.
   */
  @Override
  public void reset() {
    base.reset();
    for(int i=0; i < slots.length; i++) {
      // Sort arguments and slots are cleared along with the base so a rejected group leaves
      // nothing behind.
      this.args[i].reset();
      this.slots[i].reset();
    }
  }
}
