/*
 * Computes a coalesce over several child arguments that stream values by argument index. Values
 * from argument 0 go straight to the sink. For the other arguments, only the values of the
 * lowest-indexed one seen so far are kept in a shared buffer, and a lower index discards what a
 * higher one buffered. flush writes the buffered values to the sink and re-arms the state for the
 * next round, and the type information is read from the same buffer. The buffer contents and the
 * winning slot can be saved to and restored from a Lucene data stream.
 */
package com.bradato.lucene.document.logical;

import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.MultiaryArgument;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.geo.Shape;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.BytesRef;

/**
 * Arguments are evaluated in order and the first non-empty and non-null value is used.
 */
public final class CoalesceArgument extends MultiaryArgument {

  /**
   * Holds the values of the argument at bufferSlot, and supplies the result type, scale and date
   * resolution; CoalesceFactory builds it from the common type of all arguments.
   */
  private final FieldBuffer stack;
  /**
   * Index of the last argument, restored after every flush and reset so that a new round accepts
   * values from any argument.
   */
  private final int initialSlot;
  /**
   * Index of the argument whose values are in stack; values from higher indexes are dropped, and 0
   * means argument 0 has written directly to the sink.
   */
  private int bufferSlot;
  
  public CoalesceArgument(FieldBuffer stack, FieldArgument... args) {
    super(args);
    bufferSlot = 0;
    this.stack = stack;
    // With a single argument this is 0, so every value takes the direct-to-sink branch.
    initialSlot = args.length - 1;
    bufferSlot = initialSlot;
  }
  
  @Override
  public FieldType getType() {
    return stack.getType();
  }
  @Override
  public int getScale() {
    return stack.getScale();
  }
  @Override
  public TimeResolution getDateResolution() {
    return stack.getDateResolution();
  }
  @Override
  public void addBoolean(int i, boolean value) throws IOException {
    // Argument 0 has top priority, so its values need no buffering; setting bufferSlot to 0 makes
    // every later value from another index match no branch and be dropped. The same three-way rule
    // is repeated in every add method, e.g. with three arguments: arg 2 sends x and it is
    // buffered; arg 1 sends y, so the buffer becomes [y] at slot 1; arg 2 sends z, which is
    // ignored; arg 1 sends w, giving [y, w].
    if (i == 0) {
      sink.addBoolean(sinkId, value);
      // Discards values buffered from lower-priority arguments, so flush does not emit them next
      // to argument 0's values.
      stack.reset();
      bufferSlot = 0;
    } else if (i == bufferSlot) {
      stack.addBoolean(value);
    } else if (i < bufferSlot) {
      stack.reset();
      stack.addBoolean(value);
      bufferSlot = i;
    }
  }
  
  @Override
  public void addInteger(int i, int value) throws IOException {
    if (i == 0) {
      sink.addInteger(sinkId, value);
      stack.reset();
      bufferSlot = 0;
    } else if (i == bufferSlot) {
      stack.addInteger(value);
    } else if (i < bufferSlot) {
      stack.reset();
      stack.addInteger(value);
      bufferSlot = i;
    }
  }
  
  @Override
  public void addLong(int i, long value) throws IOException {
    if (i == 0) {
      sink.addLong(sinkId, value);
      stack.reset();
      bufferSlot = 0;
    } else if (i == bufferSlot) {
      stack.addLong(value);
    } else if (i < bufferSlot) {
      stack.reset();
      stack.addLong(value);
      bufferSlot = i;
    }
  }
  
  @Override
  public void addFloat(int i, float value) throws IOException {
    if (i == 0) {
      sink.addFloat(sinkId, value);
      stack.reset();
      bufferSlot = 0;
    } else if (i == bufferSlot) {
      stack.addFloat(value);
    } else if (i < bufferSlot) {
      stack.reset();
      stack.addFloat(value);
      bufferSlot = i;
    }
  }
  
  @Override
  public void addDouble(int i, double value) throws IOException {
    if (i == 0) {
      sink.addDouble(sinkId, value);
      stack.reset();
      bufferSlot = 0;
    } else if (i == bufferSlot) {
      stack.addDouble(value);
    } else if (i < bufferSlot) {
      stack.reset();
      stack.addDouble(value);
      bufferSlot = i;
    }
  }
  
  @Override
  public void addMoney(int i, long value) throws IOException {
    if (i == 0) {
      sink.addMoney(sinkId, value);
      stack.reset();
      bufferSlot = 0;
    } else if (i == bufferSlot) {
      stack.addMoney(i, value);
    } else if (i < bufferSlot) {
      stack.reset();
      stack.addMoney(i, value);
      bufferSlot = i;
    }
  }
  
  @Override
  public void addDecimal(int i, BigDecimal value) throws IOException {
    if (i == 0) {
      sink.addDecimal(sinkId, value);
      stack.reset();
      bufferSlot = 0;
    } else if (i == bufferSlot) {
      stack.addDecimal(value);
    } else if (i < bufferSlot) {
      stack.reset();
      stack.addDecimal(value);
      bufferSlot = i;
    }
  }
  
  @Override
  public void addDate(int i, long value) throws IOException {
    if (i == 0) {
      sink.addDate(sinkId, value);
      stack.reset();
      bufferSlot = 0;
    } else if (i == bufferSlot) {
      stack.addDate(value);
    } else if (i < bufferSlot) {
      stack.reset();
      stack.addDate(value);
      bufferSlot = i;
    }
  }
  
  @Override
  public void addPoint(int i, double x, double y) throws IOException {
    if (i == 0) {
      sink.addPoint(sinkId, x, y);
      stack.reset();
      bufferSlot = 0;
    } else if (i == bufferSlot) {
      stack.addPoint(x, y);
    } else if (i < bufferSlot) {
      stack.reset();
      stack.addPoint(x, y);
      bufferSlot = i;
    }
  }
  
  @Override
  public void addShape(int i, Shape value) throws IOException {
    if (i == 0) {
      sink.addShape(sinkId, value);
      stack.reset();
      bufferSlot = 0;
    } else if (i == bufferSlot) {
      stack.addShape(value);
    } else if (i < bufferSlot) {
      stack.reset();
      stack.addShape(value);
      bufferSlot = i;
    }
  }
  
  @Override
  public void addBinary(int i, BytesRef value) throws IOException {
    if (i == 0) {
      sink.addBinary(sinkId, value);
      stack.reset();
      bufferSlot = 0;
    } else if (i == bufferSlot) {
      stack.addBinary(i, value);
    } else if (i < bufferSlot) {
      stack.reset();
      stack.addBinary(i, value);
      bufferSlot = i;
    }
  }
  
  @Override
  public void addString(int i, BytesRef value) throws IOException {
    if (i == 0) {
      sink.addString(sinkId, value);
      stack.reset();
      bufferSlot = 0;
    } else if (i == bufferSlot) {
      // The buffer stores Strings, so the bytes are decoded as UTF-8 here, while argument 0's
      // bytes go to the sink unconverted.
      stack.addString(value.utf8ToString());
    } else if (i < bufferSlot) {
      stack.reset();
      stack.addString(value.utf8ToString());
      bufferSlot = i;
    }
  }
  
  @Override
  public void addString(int i, CharSequence value) throws IOException {
    if (i == 0) {
      sink.addString(sinkId, value);
      stack.reset();
      bufferSlot = 0;
    } else if (i == bufferSlot) {
      stack.addString(value.toString());
    } else if (i < bufferSlot) {
      stack.reset();
      stack.addString(value.toString());
      bufferSlot = i;
    }
  }
  
  @Override
  public void flush() throws IOException {
    // Emits the winning non-zero argument's values, then clears them and restores the last index
    // so the next round starts fresh.
    stack.flush(sink, sinkId);
    stack.reset();
    bufferSlot = initialSlot; 
  }

  
  @Override
  protected void resetState() {
    stack.reset();
    bufferSlot = initialSlot; 
  }
  
  @Override
  protected void saveFunctionState(DataOutput output) throws IOException {
    // The slot is written before the buffer, the same order addFunctionState reads them back in.
    output.writeVInt(bufferSlot);
    stack.flush(output);
  }
  
  @Override
  protected void addFunctionState(DataInput input) throws IOException {
    // Hands the saved buffer to the stack with this argument and the saved slot, matching the
    // layout written by saveFunctionState.
    int slot = input.readVInt();
    stack.addState(input, this, slot);
  }

}
