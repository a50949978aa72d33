/*
 * Matches float values from two argument streams in arrival order, applies the operator's
 * floatValue with side 0 on the left, and pushes each result to the sink. Values from the leading
 * side wait in a circular float array described by the inherited head and length. The array is
 * enlarged via RoundRobinQueue.grow when it fills. repeat lets the shared flush logic pad the
 * shorter side with its last value, and the save and add hooks serialize the pending values as raw
 * int bits.
 */
package com.bradato.lucene.document.math;

import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.util.RoundRobinQueue;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

final class BinaryFloatFunction extends BinaryMathFunction {

  private final float[] lastValue = new float[2];
  /**
   * Elements from head up to length positions later, wrapping modulo the capacity, are the pending
   * values.
   */
  private float[] buffer = new float[10];

  public BinaryFloatFunction(BinaryMathOperator op, FieldArgument x, FieldArgument y, boolean repeat) {
    super(op, x, y, repeat);
  }

  @Override
  public void addFloat(int i, float value) throws IOException {
    lastValue[i] = value;
    slotCounts[i]++;
    if (length == 0) {
      // insert the first value in queue
      buffer[0] = value;
      head = 0;
      length = 1;
      // The first value into an empty buffer decides which side is now queued.
      slot = i;
    } else if (i == slot) {
      if(length == buffer.length) {
        // grow receives the full buffer and reorders it so that the oldest value sits at index 0.
        // Only then is index length free for the new value.
        buffer = RoundRobinQueue.grow(buffer, head, length);
        head = 0;
        buffer[length] = value;
      } else {
        buffer[(head + length)%buffer.length] = value;  
      }
      length++;
    } else if (i == 0) {
      // For example, if side 1 queued 2.0 and side 0 now sends 8.0, the emitted value is
      // floatValue(8.0, 2.0), and head advances past the consumed 2.0.
      sink.addFloat(sinkId, op.floatValue(value, buffer[head]));
      head = (head+1)%buffer.length;
      length--;
    } else {
      sink.addFloat(sinkId, op.floatValue(buffer[head], value));
      head = (head+1)%buffer.length;
      length--;
    }
  }

  @Override
  protected void repeat(int i) throws IOException {
    // This consumes one pending value against side i's last value, keeping the same operand order
    // as addFloat. It assumes at least one pending value.
    if (i == 0) {
      sink.addFloat(sinkId, op.floatValue(lastValue[i], buffer[head]));
    } else {
      sink.addFloat(sinkId, op.floatValue(buffer[head], lastValue[i]));
    }
    head = (head+1)%buffer.length;
    length--;
  }

  @Override
  protected void saveLastValue(DataOutput output, int slot)
      throws IOException {
    // The raw bit pattern round-trips every float, including NaN and -0.0.
    output.writeInt(Float.floatToIntBits(lastValue[slot]));
  }

  @Override
  protected void saveValue(DataOutput output, int index)
      throws IOException {
    output.writeInt(Float.floatToIntBits(buffer[(head+index)%buffer.length]));
  }

  @Override
  protected void setLastValue(DataInput input, int slot) throws IOException {
    lastValue[slot] = Float.intBitsToFloat(input.readInt());
  }

  @Override
  protected void addValue(DataInput input, int slot) throws IOException {
    // Replay goes through addFloat, so each restored value updates the counts and may emit.
    addFloat(slot, Float.intBitsToFloat(input.readInt()));
  }

}
