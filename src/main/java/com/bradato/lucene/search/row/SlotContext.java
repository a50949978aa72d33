/*
 * Holds one SortRowSlots per sort field and compares rows by them. The constructor builds each
 * field's slots from its field type and sort order and links the field to them, and the last
 * sort's direction sets how full ties are broken. For each row the caller passes the score and the
 * row's docs, then calls flush, which either counts the row or clears the pending values. Slot
 * comparisons go field by field and stop at the first difference.
 */
package com.bradato.lucene.search.row;

import com.bradato.lucene.document.FieldContext;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.sort.SortInfo;
import com.bradato.lucene.search.sort.SortMode;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.Sort;

import java.io.IOException;

import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.BytesRef;

/**
 * Manages sort fields associated with a collector.
 *
 */
public class SlotContext {

  private static final SortRowSlots[] DEFAULT_SLOTS = new SortRowSlots[0];

  private static final Sort[] DEFAULT_SORT = new Sort[0];

  private final SortRowSlots[] slots;
  /**
   * Result used for the greater side of a full tie; its sign comes from the last sort's direction.
   */
  private final int defaultGreaterThan;
  private final int defaultLessThan;

  private final FieldContext context;
  private final RowConsumer fieldAccess;
  private long totalRows = 0L;
  /**
   * Starts at negative infinity so that the first counted score becomes the maximum.
   */
  private float maxScore = Float.NEGATIVE_INFINITY;
  /**
   * Score of the row being scanned, cleared by each flush.
   */
  private float currentScore = 0.0f;

  public SlotContext(QuerySearcher searcher, SortInfo info, RowContext rowContext) throws IOException {
    this(searcher, info, DEFAULT_SORT, rowContext);
  }

  public SlotContext(QuerySearcher searcher, SortInfo info, Sort[] sort, RowContext rowContext) throws IOException {
    this.context = searcher.getSortFields();
    assert (context != null);
    // Each sort field must have a matching Sort entry, since sort[i] is read by the same index.
    assert (context.size() == sort.length);
    if (context.size() > 0) {
      this.slots = new SortRowSlots[context.size()];
      for (int i = 0; i < this.slots.length; i++) {
        this.slots[i] = newSortRowSlots(context.getType(i), info, context.getSortOrder(sort[i]));
        // Links field i to its slots at offset 0, so values read for that field reach these slots.
        context.get(i).setParent(this.slots[i], 0);
      }

      // Set the outcomes of the last comparison of row ID.
      if (sort[sort.length - 1].isDescending()) {
        // With a descending last sort the tie results are swapped; e.g. slot 2 against slot 5 then
        // gives 1 instead of -1.
        defaultLessThan = 1;
        defaultGreaterThan = -1;
      } else {
        defaultLessThan = -1;
        defaultGreaterThan = 1;
      }
    } else {
      this.slots = DEFAULT_SLOTS;
      defaultLessThan = -1;
      defaultGreaterThan = 1;
    }
    this.fieldAccess = context.getRows(rowContext);
  }

  public float getMaxScore() {
    // Gives 0 when no row was counted, so negative infinity is never returned.
    return this.totalRows > 0 ? this.maxScore : 0.0f;
  }

  public long getTotalRows() {
    return this.totalRows;
  }

  public void write(IndexOutput output, int slot) throws IOException {
    for (int i = 0; i < slots.length; i++) {
      slots[i].write(output, slot);
    }
  }

  /**
   * One new state per sort field, in the same order as the slots.
   */
  public SlotState[] getState() {
    SlotState[] state = new SlotState[this.slots.length];
    for (int i = 0; i < state.length; i++) {
      state[i] = this.slots[i].getState();
    }
    return state;
  }

  public void seek(SlotState[] state, int slot) {
    for (int i = 0; i < state.length; i++) {
      state[i].seek(slot);
    }
  }

  public String[] getValues(int slot) {
    String[] values = new String[this.slots.length];
    for (int i = 0; i < slots.length; i++) {
      values[i] = this.slots[i].getValue(slot);
    }
    return values;
  }

  public void addScore(float score) throws IOException {
    currentScore = score;
    context.addScore(score);
  }

  public void addGroupKey(BytesRef key) throws IOException {
    context.addGroupKey(key);
  }

  public void addRow(int[] ports, int[] docs) throws IOException {
    fieldAccess.addRow(ports, docs);
  }

  /**
   * Full ties fall back to slot numbers; ascending, slot 2 against slot 5 gives -1.
   */
  public int compareSlots(int slotA, int slotB) {
    int results = fastCompareSlots(slotA, slotB);
    if (results == 0) {
      return slotA < slotB ? defaultLessThan : defaultGreaterThan;
    }
    return results;
  }

  /**
   * Reads slots[0] before testing the count, so at least one sort field is required; later fields
   * are only compared while all earlier ones tie.
   */
  public int fastCompareSlots(int slotA, int slotB) {
    int results = 0;
    // Iterate across all fields for the slot.
    int i = 0;
    do {
      // The comparison forces less/greater than outcomes to always be Lucene compliant.
      // (i.e. less than is a -1 value)
      results = slots[i++].compare(slotA, slotB);
    } while (results == 0 && i < slots.length);
    return (results);
  }

  public void setTop(int slot) {
    for (int i = 0; i < slots.length; i++) {
      slots[i].setTop(slot);
    }
  }

  public boolean flush() throws IOException {
    // An accepted row raises the max score and the total; a rejected one clears the pending slot
    // values so they do not carry into the next row.
    if (context.flush()) {
      this.maxScore = Math.max(this.maxScore, currentScore);
      this.totalRows += 1;
      this.currentScore = 0.0f;
      return true;
    }
    this.currentScore = 0.0f;
    this.reset();
    return false;
  }

  public void insert(int slot) {
    for (int i = 0; i < slots.length; i++) {
      slots[i].insert(slot);
    }
  }

  public void reset() {
    for (int i = 0; i < slots.length; i++) {
      slots[i].reset();
    }
  }

  public boolean lessThanTop() {
    int results = 0;
    // Iterate across all fields for the slot.
    int i = 0;
    do {
      // The comparison forces less/greater than outcomes to always be Lucene compliant.
      // (i.e. less than is a -1 value)
      results = slots[i++].compareTop();
    } while (results == 0 && i < slots.length);
    // On a full tie this is true only when the last sort is descending.
    if (results == 0) {
      return defaultLessThan > 0;
    }
    return (results > 0);
  }

  /**
   * Same tie direction as compareSlots, applied to row IDs.
   */
  public int compareRowIds(long rowA, long rowB) {
    if (rowA > rowB) {
      return defaultGreaterThan;
    } else if (rowA < rowB) {
      return defaultLessThan;
    }
    return 0;
  }

  public static SortRowSlots newSortRowSlots(FieldType type, SortInfo slots, SortMode sort) throws IOException {
    // All integer-like types share long slots, floating types share double slots, and binary and
    // decimal share byte slots; other types throw an unsupported sort error.
    switch (type) {
      case MONEY:
      case BOOLEAN:
      case LONG:
      case INTEGER:
      case DATE:
        return new IntegerRowSlots(slots, sort);
      case DOUBLE:
      case FLOAT:
        return new FloatRowSlots(slots, sort);
      case STRING:
        return new StringRowSlots(slots, sort);
      case BINARY:
      case DECIMAL:
        return new BytesRowSlots(slots, sort);
      default:
        throw new BradatoIOException(SearchEngineError.UNSUPPORTED_SORT, "Sorting not supported for %s type", type);
    }
  }
}
