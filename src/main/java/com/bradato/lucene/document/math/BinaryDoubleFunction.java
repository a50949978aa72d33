/*
 * Pairs two double argument streams through a BinaryMathOperator and emits each result to the
 * sink, with side 0 as the left operand. Pending values from the side that is ahead sit in a
 * growable circular array, located by the inherited head and length fields. The inherited slot
 * field records which side is queued. repeat, saveValue and addValue operate on that same buffer
 * for flush padding and for state save and restore.
 */
package com.bradato.lucene.document.math;

import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.util.RoundRobinQueue;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

final class BinaryDoubleFunction extends BinaryMathFunction {

  private final double[] lastValue = new double[2];
  /**
   * This is a circular buffer: head indexes the oldest pending value and length counts the pending
   * values.
   */
  private double[] buffer = new double[10];

  public BinaryDoubleFunction(BinaryMathOperator op, FieldArgument x, FieldArgument y, boolean repeat) {
    super(op, x, y, repeat);
  }

  @Override
  public void addDouble(int i, double value) throws IOException {
    lastValue[i] = value;
    slotCounts[i]++;
    if (length == 0) {
      // insert the first value in queue
      buffer[0] = value;
      head = 0;
      length = 1;
      slot = i;
    } else if (i == slot) {
      if(length == buffer.length) {
        // With head set to 0 and the new value written at index length, the code relies on grow
        // returning the pending values in order from index 0 with spare room after them.
        buffer = RoundRobinQueue.grow(buffer, head, length);
        head = 0;
        buffer[length] = value;
      } else {
        // When the buffer has room, the write position wraps around the end. For example, with
        // capacity 10, head 7 and length 5, the value goes to index 2.
        buffer[(head + length)%buffer.length] = value;  
      }
      length++;
    } else if (i == 0) {
      sink.addDouble(sinkId, op.doubleValue(value, buffer[head]));
      head = (head+1)%buffer.length;
      length--;
    } else {
      sink.addDouble(sinkId, op.doubleValue(buffer[head], value));
      head = (head+1)%buffer.length;
      length--;
    }
  }

  @Override
  protected void repeat(int i) throws IOException {
    if (i == 0) {
      sink.addDouble(sinkId, op.doubleValue(lastValue[i], buffer[head]));
    } else {
      sink.addDouble(sinkId, op.doubleValue(buffer[head], lastValue[i]));
    }
    head = (head+1)%buffer.length;
    length--;
  }

  @Override
  protected void saveLastValue(DataOutput output, int slot)
      throws IOException {
    // Writing the raw bits keeps NaN payloads and -0.0 exact across a save and restore.
    output.writeLong(Double.doubleToLongBits(lastValue[slot]));
  }

  @Override
  protected void saveValue(DataOutput output, int index)
      throws IOException {
    // The index counts from the oldest pending value, so index 0 is buffer[head].
    output.writeLong(Double.doubleToLongBits(buffer[(head+index)%buffer.length]));
  }

  @Override
  protected void setLastValue(DataInput input, int slot) throws IOException {
    lastValue[slot] = Double.longBitsToDouble(input.readLong());
    
  }

  @Override
  protected void addValue(DataInput input, int slot) throws IOException {
    // Restored values go through addDouble, so replaying them rebuilds the buffer and updates the
    // counts.
    addDouble(slot, Double.longBitsToDouble(input.readLong()));
  }

}
