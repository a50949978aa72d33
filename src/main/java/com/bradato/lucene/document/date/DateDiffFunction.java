/*
 * Streams the difference between dates arriving from two arguments, pairing one buffered value
 * with the next value from the other argument. Slot 0 is the start and slot 1 the end. Unpaired
 * values wait in a millisecond DateBuffer, and flush, resetState and the save/add state methods
 * clear or carry that buffer together with the slot.
 */
package com.bradato.lucene.document.date;

import com.bradato.lucene.document.BinaryArgument;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.buffer.DateBuffer;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

final class DateDiffFunction extends BinaryArgument {
  private final DateDiffMethod method;
  private int slot = 0;
  private final DateBuffer stack = new DateBuffer(TimeResolution.MILLISECONDS);
  
  public DateDiffFunction(DateDiffMethod method, FieldArgument x, FieldArgument y) {
    super(x, y);
    this.method = method;
  }
  
  @Override
  public FieldType getType() {
    return FieldType.LONG;
  }
  
  @Override
  public void addDate(int i, long value) throws IOException {
    // A value from the other slot completes a pair. A value from the same slot, or one arriving at
    // an empty buffer, is buffered and its slot recorded.
    if (slot != i && !stack.empty()) { // found at least one pair
      if (slot == 0) { // buffered value is the start date
        sink.addLong(sinkId, method.diff(stack.pop(), value));
      } else {
        sink.addLong(sinkId, method.diff(value, stack.pop()));
      }
    } else {
      slot = i;
      stack.addDate(i, value);
    }
  }
  
  @Override
  public final void flush() throws IOException {
    stack.reset();
    slot = 0;
  }

  @Override
  protected final void saveFunctionState(DataOutput output) throws IOException {
    output.writeVInt(slot);
    stack.flush(output);
  }

  @Override
  protected final void addFunctionState(DataInput input) throws IOException {
    final int slot = input.readVInt();
    stack.addState(input, this, slot);
  }

  @Override
  protected final void resetState() {
    slot = 0;
    stack.reset();
  }
  
}
