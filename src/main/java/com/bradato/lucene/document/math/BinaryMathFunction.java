/*
 * Base for typed functions that combine values arriving on two inputs, called slots 0 and 1. It
 * keeps a count per slot and a run of pending values tracked by head and length, which subclasses
 * fill. The result type comes from the first argument, so both arguments must already share it.
 * flush may complete pending values with repeat, then clears the counts; saveFunctionState and
 * addFunctionState write and restore that state in the same order.
 */
package com.bradato.lucene.document.math;

import com.bradato.lucene.document.BinaryArgument;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

abstract class BinaryMathFunction extends BinaryArgument {
  protected final BinaryMathOperator op;
  private final boolean repeat;
  protected int head = 0;
  protected int length = 0;
  /**
   * -1 means no value yet; flush takes the other slot as (slot + 1) % 2, so -1 gives 0, 0 gives 1
   * and 1 gives 0.
   */
  protected int slot = -1;
  protected final int[] slotCounts = new int[2];
  private final FieldType type;

  public BinaryMathFunction(BinaryMathOperator op, FieldArgument x, FieldArgument y, boolean repeat) {
    super(x, y);
    this.op = op;
    this.repeat = repeat;
    this.type = x.getType();
  }

  @Override
  public final FieldType getType() {
    return type;
  }

  protected abstract void repeat(int slot) throws IOException;

  @Override
  public final void flush() throws IOException {
    if (repeat) {
      if (length != 0) {
        // Pending values are completed by repeating the other slot's value; a subclass's repeat
        // must reduce length, or this loop never ends.
        int other = (slot + 1) % 2;
        if (slotCounts[other] > 0) {
          do {
            repeat(other);
          } while (length > 0);
        }
      }
    }
    length = 0;
    slotCounts[0] = 0;
    slotCounts[1] = 0;
  }

  @Override
  protected final void saveFunctionState(DataOutput output) throws IOException {
    // Order is count 0, last value 0 if any, count 1, last value 1 if any, length, then the
    // pending values.
    output.writeVInt(slotCounts[0]);
    if (slotCounts[0] > 0) {
      saveLastValue(output, 0);
    }
    output.writeVInt(slotCounts[1]);
    if (slotCounts[1] > 0) {
      saveLastValue(output, 1);
    }
    output.writeVInt(length);
    for (int i = 0; i < length; i++) {
      saveValue(output, i);
    }
  }

  @Override
  protected final void addFunctionState(DataInput input) throws IOException {
    int countA = input.readVInt();
    if (countA != 0) {
      setLastValue(input, 0);
    }
    int countB = input.readVInt();
    if (countB != 0) {
      setLastValue(input, 1);
    }
    int length = input.readVInt();
    // The pending values are assigned to the slot with more values; ties go to slot 1.
    int slot = countA > countB ? 0 : 1;
    for (int i = 0; i < length; i++) {
      addValue(input, slot);
      // Example: countA=3, countB=1, length=2 puts both pending values in slot 0, whose count
      // drops by 2 here and rises by 3 below, while slot 1 gains 1.
      slotCounts[slot]--;
    }
    slotCounts[0] += countA;
    slotCounts[1] += countB;
  }

  protected abstract void saveLastValue(DataOutput output, int slot) throws IOException;

  protected abstract void saveValue(DataOutput output, int index) throws IOException;

  protected abstract void setLastValue(DataInput input, int slot) throws IOException;

  protected abstract void addValue(DataInput input, int slot) throws IOException;

  @Override
  protected final void resetState() {
    length = 0;
    slotCounts[0] = 0;
    slotCounts[1] = 0;
  }
}
