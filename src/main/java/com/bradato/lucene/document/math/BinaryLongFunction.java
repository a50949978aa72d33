/*
 * Combines long values from two argument streams one-to-one through the operator's longValue and
 * forwards each result to the sink, with side 0 on the left. Excess values from one side wait in a
 * circular long array whose head, length and slot fields are inherited. Shared superclass logic
 * uses repeat on flush and the four save and restore hooks to persist and rebuild this buffer.
 */
package com.bradato.lucene.document.math;

import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.util.RoundRobinQueue;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

final class BinaryLongFunction extends BinaryMathFunction {

  private final long[] lastValue = new long[2];
  /**
   * The capacity starts at 10 and is replaced by a larger array when the buffer is full.
   */
  private long[] buffer = new long[10];

  public BinaryLongFunction(BinaryMathOperator op, FieldArgument x, FieldArgument y, boolean repeat) {
    super(op, x, y, repeat);
  }

  @Override
  public void addLong(int i, long value) throws IOException {
    lastValue[i] = value;
    // The count rises for every value on side i, whether it is queued or consumed immediately.
    slotCounts[i]++;
    if (length == 0) {
      // insert the first value in queue
      buffer[0] = value;
      head = 0;
      length = 1;
      slot = i;
    } else if (i == slot) {
      if(length == buffer.length) {
        // After growing, the pending values start at index 0, so head resets and the new value
        // goes at index length.
        buffer = RoundRobinQueue.grow(buffer, head, length);
        head = 0;
        buffer[length] = value;
      } else {
        buffer[(head + length)%buffer.length] = value;  
      }
      length++;
    } else if (i == 0) {
      // For example, if side 1 queued 4 and 9 and side 0 sends 20, the emitted value is
      // longValue(20, 4). After that, 9 is the only pending value.
      sink.addLong(sinkId, op.longValue(value, buffer[head]));
      head = (head+1)%buffer.length;
      length--;
    } else {
      sink.addLong(sinkId, op.longValue(buffer[head], value));
      head = (head+1)%buffer.length;
      length--;
    }
  }

  @Override
  protected void repeat(int i) throws IOException {
    if (i == 0) {
      // The last value of side i stands in for a missing value on that side. It requires length to
      // be above zero.
      sink.addLong(sinkId, op.longValue(lastValue[i], buffer[head]));
    } else {
      sink.addLong(sinkId, op.longValue(buffer[head], lastValue[i]));
    }
    head = (head+1)%buffer.length;
    length--;
  }

  @Override
  protected void saveLastValue(DataOutput output, int slot)
      throws IOException {
    output.writeLong(lastValue[slot]);
    
  }

  @Override
  protected void saveValue(DataOutput output, int index)
      throws IOException {
    // The slot is computed as (head+index) mod capacity, so serialization follows queue order.
    output.writeLong(buffer[(head+index)%buffer.length]);
  }

  @Override
  protected void setLastValue(DataInput input, int slot) throws IOException {
    lastValue[slot] = input.readLong();
  }

  @Override
  protected void addValue(DataInput input, int slot) throws IOException {
    // Replay through addLong repopulates the buffer and adjusts slotCounts as a normal arrival
    // would.
    addLong(slot, input.readLong());
  }

}
