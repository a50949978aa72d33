/*
 * Combines two decimal argument streams pairwise with a BinaryMathOperator and sends the results
 * to the sink. Values from whichever side is ahead wait in a FIFO queue. Each value from the other
 * side takes the oldest waiting one, and side 0 is always the left operand. If repeat is set,
 * flush pairs leftover queued values with the other side's last value. saveFunctionState and
 * addFunctionState carry the counts, last values and queue across a serialization round trip.
 */
package com.bradato.lucene.document.math;

import com.bradato.lucene.document.BinaryArgument;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.RoundRobinQueue;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

final class BinaryDecimalFunction extends BinaryArgument {

  private final BinaryMathOperator op;
  private final boolean repeat;
  /**
   * Records which side's values sit in the queue. It is -1 until the first value arrives, and it
   * is set again whenever a value reaches an empty queue.
   */
  protected int slot = -1;
  protected final int[] slotCounts = new int[2];
  private final int scale;
  /**
   * Holds the most recent value from each side, which flush reuses to pad the shorter side.
   */
  private final BigDecimal[] lastValue = new BigDecimal[2];
  private final RoundRobinQueue<BigDecimal> queue = new RoundRobinQueue<BigDecimal>(10);

  public BinaryDecimalFunction(BinaryMathOperator op, FieldArgument x, FieldArgument y, boolean repeat) {
    super(x, y);
    this.op = op;
    this.repeat = repeat;
    // The result scale comes from the operator applied to both argument scales.
    this.scale = op.scale(x.getScale(), y.getScale());
  }

  @Override
  public FieldType getType() {
    return FieldType.DECIMAL;
  }

  @Override
  public int getScale() {
    return scale;
  }
  
  
  private BigDecimal decimalValue(BigDecimal a, BigDecimal b) {
    try {
      // An ArithmeticException such as division by zero turns into BigDecimal.ZERO instead of
      // propagating.
      return op.decimalValue(a, b, scale);
    } catch (ArithmeticException e) {
      // catch divide by zero arithmetic errors and return 0
      return BigDecimal.ZERO;
    }
  }


  /**
   * For example, x sends 1 and 2, which are queued with slot 0. Then y sends 5, which emits
   * op(1,5), and y sends 6, which emits op(2,6). Once the queue is empty, the next value from
   * either side starts a new queue.
   */
  @Override
  public void addDecimal(int i, BigDecimal value) throws IOException {
    lastValue[i] = value;
    slotCounts[i]++;
    if (queue.size() == 0) {
      // insert the first value in queue
      queue.push(value);
      slot = i;
    } else if (i == slot) {
      queue.push(value);
    } else if (i == 0) {
      sink.addDecimal(sinkId, decimalValue(value, queue.pop()));
    } else {
      sink.addDecimal(sinkId, decimalValue(queue.pop(), value));
    }
  }


  @Override
  public void flush() throws IOException {
    if (repeat) {
      if (queue.size() != 0) {
        // repeat the last value from the shorter side [as if nulls were entered]
        int other = (slot+1)%2;
        // If the other side never produced a value, there is no last value to pair with, so the
        // queued values are left in the queue.
        if (slotCounts[other] > 0) {
          do {
            repeat(other);
          } while(queue.size() > 0);
        }
      }
    }
    // Flush clears the counts and last values but not the queue; resetState empties the queue.
    lastValue[0] = lastValue[1] = null;
    slotCounts[0] = slotCounts[1] = 0;
  }
  
  private void repeat(int i) throws IOException {
    if (i == 0) {
      sink.addDecimal(sinkId, decimalValue(lastValue[i], queue.pop()));
    } else {
      sink.addDecimal(sinkId, decimalValue(queue.pop(), lastValue[i]));
    }
  }

  @Override
  protected final void saveFunctionState(DataOutput output) throws IOException {
    // The layout is each side's count, followed by its last value only when the count is positive.
    // Then come the queue length and the queued values, oldest first.
    output.writeVInt(slotCounts[0]);
    if (slotCounts[0] > 0) {
      writeBigDecimal(output, lastValue[0]);
    }
    output.writeVInt(slotCounts[1]);
    if (slotCounts[1] > 0) {
      writeBigDecimal(output, lastValue[1]);
    }
    int length = queue.size();
    output.writeVInt(length);
    for (int i=0; i<length; i++) {
      writeBigDecimal(output, queue.get(i));
    }
  }

  @Override
  protected final void addFunctionState(DataInput input) throws IOException {
    int countA = input.readVInt();
    if (countA != 0) {
      lastValue[0] = readBigDecimal(input);
    }
    int countB = input.readVInt();
    if (countB != 0) {
      lastValue[1] = readBigDecimal(input);
    }
    int length = input.readVInt();
    // The queued values are replayed into the side with more values; equal counts choose slot 1.
    int slot = countA > countB ? 0 : 1;
    for (int i=0; i<length; i++) {
      // addDecimal increments the count for the side and may emit. The decrement undoes that
      // increment, so the saved totals added afterwards are not counted twice.
      addDecimal(slot, readBigDecimal(input));
      slotCounts[slot]--;
    }
    slotCounts[0] += countA;
    slotCounts[1] += countB;
  }
  
  private void writeBigDecimal(DataOutput output, BigDecimal value) throws IOException {
    // BigDecimal.toString may use exponent notation, but new BigDecimal(String) parses it back to
    // the same unscaled value and scale.
    output.writeString(value.toString());
  }
  
  private BigDecimal readBigDecimal(DataInput input) throws IOException {
    return new BigDecimal(input.readString());
  }

  @Override
  protected final void resetState() {
    queue.clear();
    lastValue[0] = lastValue[1] = null;
    slotCounts[0] = slotCounts[1] = 0;
  }
  

}
