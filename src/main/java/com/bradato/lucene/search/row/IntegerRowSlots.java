/*
 * Keeps one long sort key per slot in a slot array taken from SortInfo, and compares slots by that
 * key for ascending or descending order. While a row is scanned, the add methods fill a single
 * pending value, and insert moves it into a slot and restores the sort mode's default. saveState
 * and addState carry the pending value through a data stream as a flag followed by a long. setTop
 * and compareTop test the pending value against one chosen slot. IntegerState takes a value from a
 * slot or a stream so that values from other segments can be compared.
 */
package com.bradato.lucene.search.row;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.cache.BooleanField;
import com.bradato.lucene.search.sort.SortInfo;
import com.bradato.lucene.search.sort.SortMode;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * Handles sorting for long integers of any kind.
 */
public final class IntegerRowSlots extends SortRowSlots {

  /**
   * Slot array from SortInfo.longSlots(), indexed by slot number.
   */
  private final long[] values;
  /**
   * Value a slot gets when no field value was added for its row, taken from the sort mode.
   */
  private final long defaultValue;
  /**
   * Copy of the slot value chosen by setTop, which compareTop tests the pending value against.
   */
  private long top;
  private long nextValue;
  /**
   * True while the pending row has no accepted value; addInteger, addLong, addDate and addMoney
   * only store while it is true, so the first value added wins.
   */
  private boolean nextValueUnset = true;

  public IntegerRowSlots(SortInfo slots, SortMode sort) {
    super(sort.ascending);
    this.values = slots.longSlots(); 
    this.defaultValue = sort.longValue();
    this.nextValue = defaultValue;
  }
  
  @Override
  public SlotState getState() {
    return new IntegerState();
  }

  @Override
  public String getValue(int slot) {
    // Same 7-bit encoding as IntegerState.getValue, so strings from slots and from saved states
    // can be compared.
    return NumberUtils.encodeLong7bit(values[slot]);
  }

  @Override
  public void saveState(DataOutput output) throws IOException {
    // Layout is a boolean flag, then the long only when the flag is true; addState reads the same
    // layout.
    if (nextValueUnset) {
      BooleanField.writeBoolean(output, false);
    } else {
      BooleanField.writeBoolean(output, true);
      output.writeLong(nextValue);
    }
  }
  
  @Override
  public void addState(DataInput input) throws IOException {
    // The long is read whenever the flag is true, which keeps the stream aligned, but it is kept
    // only if nothing is pending yet.
    if (BooleanField.readBoolean(input)) {
      long value = input.readLong();
      if (nextValueUnset) {
        this.nextValue = value;
        nextValueUnset = false;
      }
    } 
  }

  @Override
  public void write(DataOutput output, int slot) throws IOException {
    output.writeLong(values[slot]);
  }

  @Override
  public void insert(int slot) {
    // Resetting after the store makes the next row start from the default, so a row with no added
    // values gets defaultValue.
    values[slot] = nextValue;
    nextValue = defaultValue;
    nextValueUnset = true;
  }

  @Override
  public void reset() {
    nextValue = defaultValue;
    nextValueUnset = true;
  }

  @Override
  public void setTop(int slot) {
    top = values[slot];
  }

  @Override
  public final int compareTop() {
    // Cannot calculate as x - y because long x could be more than can fit into an int.
    if (top > nextValue) {
      // Example: top 5 and pending 3 give greaterThan, whose sign depends on the ascending flag
      // passed to the superclass.
      return greaterThan;
    } else if (top < nextValue) {
      return lessThan;
    }
    return 0;
  }
  
  @Override
  public final int compare(int a, int b) {
    // Cannot calculate as x - y because long x could be more than can fit into an int.
    long x = values[a], y = values[b];
    if (x > y) {
      return greaterThan;
    } else if (x < y) {
      return lessThan;
    }
    return 0;
  }

  @Override
  public void addBoolean(int offset, boolean value) {
    // Unlike the other add methods, this overwrites an already set value, so the last boolean
    // added wins: true becomes 1, false becomes 0.
    nextValue = value ? 1L : 0L;
    nextValueUnset = false;
  }

  @Override
  public void addInteger(int offset, int value) {
    if (nextValueUnset) {
      nextValue = (long) value;
      nextValueUnset = false;
    }
  }

  @Override
  public void addLong(int offset, long value) {
    if (nextValueUnset) {
      nextValue = value;
      nextValueUnset = false;
    }
  }

  @Override
  public void addDate(int offset, long value) {
    if (nextValueUnset) {
      nextValue = value;
      nextValueUnset = false;
    }
  }

  @Override
  public void addMoney(int offset, long value) {
    if (nextValueUnset) {
      nextValue = value;
      nextValueUnset = false;
    }
  }

  /**
   * Snapshot of one slot value, or of a long read from a stream, kept in the inherited longValue
   * field.
   */
  private final class IntegerState extends SlotState { 
    
    @Override
    public String getValue() {
      return NumberUtils.encodeLong7bit(longValue);
    }
    
    @Override
    public void seek(int slot) {
      longValue = values[slot];
    }
    
    @Override
    public int compareTo(SlotState o) {
      // Cannot calculate as x - y because long x could be more than can fit into an int.
      if (longValue > o.longValue) {
        return greaterThan;
      } else if (longValue < o.longValue) {
        return lessThan;
      }
      return 0;
    }

    @Override
    public void read(DataInput input) throws IOException {
      // Reads a single long, matching what write stores for one slot.
      longValue = input.readLong();
    }
  }
}
