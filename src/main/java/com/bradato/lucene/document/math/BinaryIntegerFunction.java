/*
 * Joins two int argument streams pairwise through the operator's intValue, in arrival order,
 * emitting results to the sink. The side that runs ahead is buffered in a circular int array
 * tracked by the inherited head, length and slot. Side 0's value is always the left operand. The
 * superclass uses repeat for padding on flush and uses saveLastValue, saveValue, setLastValue and
 * addValue to persist and rebuild this buffer.
 */
package com.bradato.lucene.document.math;

import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.util.RoundRobinQueue;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

final class BinaryIntegerFunction extends BinaryMathFunction {

  /**
   * Keeps the latest int from each side so a flush can pair leftover values with it.
   */
  private final int[] lastValue = new int[2];
  private int[] buffer = new int[10];

  public BinaryIntegerFunction(BinaryMathOperator op, FieldArgument x, FieldArgument y, boolean repeat) {
    super(op, x, y, repeat);
  }

  @Override
  public void addInteger(int i, int value) throws IOException {
    lastValue[i] = value;
    slotCounts[i]++;
    if (length == 0) {
      // insert the first value in queue
      buffer[0] = value;
      head = 0;
      length = 1;
      slot = i;
    } else if (i == slot) {
      // A full buffer is enlarged and unwrapped so that head becomes 0. The new value then lands
      // right after the existing ones at index length.
      if(length == buffer.length) {
        buffer = RoundRobinQueue.grow(buffer, head, length);
        head = 0;
        buffer[length] = value;
      } else {
        // The tail position wraps modulo capacity. For example, with head 8 and length 3 in a
        // buffer of 10, the value goes to index 1.
        buffer[(head + length)%buffer.length] = value;  
      }
      length++;
    } else if (i == 0) {
      sink.addInteger(sinkId, op.intValue(value, buffer[head]));
      head = (head+1)%buffer.length;
      length--;
    } else {
      // Side 1's value becomes the right operand and the queued side-0 value the left. The
      // consumed entry is then dropped from the front.
      sink.addInteger(sinkId, op.intValue(buffer[head], value));
      head = (head+1)%buffer.length;
      length--;
    }
  }

  @Override
  protected void repeat(int i) throws IOException {
    // This must only run with pending values, since it reads buffer[head] and decrements length.
    if (i == 0) {
      sink.addInteger(sinkId, op.intValue(lastValue[i], buffer[head]));
    } else {
      sink.addInteger(sinkId, op.intValue(buffer[head], lastValue[i]));
    }
    head = (head+1)%buffer.length;
    length--;
  }

  @Override
  protected void saveLastValue(DataOutput output, int slot)
      throws IOException {
    output.writeInt(lastValue[slot]);
    
  }

  @Override
  protected void saveValue(DataOutput output, int index)
      throws IOException {
    // Values are written relative to head, so they come out in queue order regardless of
    // wrap-around.
    output.writeInt(buffer[(head+index)%buffer.length]);
  }

  @Override
  protected void setLastValue(DataInput input, int slot) throws IOException {
    lastValue[slot] = input.readInt();
  }

  @Override
  protected void addValue(DataInput input, int slot) throws IOException {
    // The restored int is fed back through addInteger, which rebuilds the buffer and bumps the
    // side's count.
    addInteger(slot, input.readInt());
  }

}
