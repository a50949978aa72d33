package com.bradato.lucene.document.string;

import com.bradato.lucene.document.BinaryArgument;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.cache.BooleanField;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.CharArray;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.ArrayUtil;

/**
 * Implementation of concat that can handle either repeating or filling the missing inputs.
 */
public final class ConcatString extends BinaryArgument {

  private final boolean repeat;
  /**
   * head, length and buffer form a ring buffer of values from one side waiting for a partner from
   * the other side.
   */
  private int head = 0;
  private int length = 0;
  /**
   * Which input (0 or 1) the buffered values came from; everything in the buffer always shares one
   * slot.
   */
  private int slot = -1;
  private String[] buffer;
  private final String[] lastValue;
  private final String defaultValue;

  public ConcatString(FieldArgument x, FieldArgument y, boolean repeat) {
    this(x, y, repeat, "");
  }

  public ConcatString(FieldArgument x, FieldArgument y, boolean repeat, String defaultValue) {
    super(x, y);
    this.buffer = new String[10];
    this.lastValue = new String[2];
    this.repeat = repeat;
    this.defaultValue = defaultValue;
  }

  @Override
  public FieldType getType() {
    return FieldType.STRING;
  }

  /**
   * Removed the next element from the head of the buffer.  No state checking is done here
   * for performance reasons.
   */
  private CharSequence fastPop() {
    CharSequence result = buffer[head];
    buffer[head] = null;
    head = (head + 1) % buffer.length;
    length--;
    return result;
  }


  /**
   * Pushes a value that needs to be concatenated onto the internal buffer.  The buffer has no
   * bounds so make sure that the data will eventually resolve.  If the incoming element does
   * match the slot, nothing much happens and the slot does not get removed.
   *
   * If the 'other' element is different then all elements up to but not including the matching
   * elements are concat'd together and shoved out the sink.
   */
  @Override
  public void addString(int i, CharSequence value) throws IOException {
    String strValue = value.toString();
    // Kept per input so flush can repeat the last value in REPEAT mode.
    lastValue[i] = strValue;
    if (length == 0) {
      // first setup the buffer
      buffer[0] = strValue;
      head = 0;
      length = 1;
      slot = i;
    } else {
      if (i == slot) {
        // Add to the buffer.  This expands the queue.
        if (length == buffer.length) {
          // grow the array
          buffer = grow(buffer, head, length);
          head = 0;
          // After grow the values sit at indexes 0..length-1 in order, so the new value goes
          // straight after them.
          buffer[length] = strValue;
        } else {
          buffer[(head + length) % buffer.length] = strValue;
        }
        length++;
      } else {
        // A value from the other input pairs with the oldest buffered value; input 0 always stays
        // on the left.
        if (i == 0) {
          // output in the right order
          sink.addString(sinkId, new CharArray(value, fastPop()));
        } else {
          // output in the right order
          sink.addString(sinkId, new CharArray(fastPop(), value));
        }
      }
    }
  }

  /**
   * Flushes any remaining data per the missing data rules.  At the end of the record, there may be
   * differing numbers of each kind of input, this handles pushing any that matters.  In general,
   * there are two behaviors.  Either repeat the last missing value seen or just the default values.
   */
  @Override
  public final void flush() throws IOException {
    if (length != 0) {
      // The stored values are the slot.
      if (slot == 0) {
        // Leftover values came from input 0, so the right-hand side is input 1's last value or the
        // default.
        String last = repeat ? lastValue[1] : defaultValue;
        // this works because the empty last value can only be for an empty buffer.
        if (last != null) {
          do {
            sink.addString(sinkId, new CharArray(fastPop(), last));
          } while (length > 0);
        }
      } else {
        String last = repeat ? lastValue[0] : defaultValue;
        // this works because the empty last value can only be for an empty buffer.
        if (last != null) {
          do {
            sink.addString(sinkId, new CharArray(last, fastPop()));
          } while (length > 0);
        }
      }
    }

    // reset state
    length = 0;
    // Both last values go back to the default so the next record does not repeat a value from this
    // one.
    lastValue[0] = defaultValue;
    lastValue[1] = defaultValue;
  }

  private void writeLastValue(DataOutput output, String value) throws IOException {
    // A value equal to the default is not written, since a reset restores it anyway.
    if (value != null && !value.equals(defaultValue)) {
      BooleanField.writeBoolean(output, true);
      output.writeString(value);
    } else {
      BooleanField.writeBoolean(output, false);
    }
  }

  @Override
  protected final void saveFunctionState(DataOutput output) throws IOException {
    writeLastValue(output, lastValue[0]);
    writeLastValue(output, lastValue[1]);
    output.writeVInt(length);
    if (length > 0) {
      output.writeVInt(slot);
      for (int i = 0; i < length; i++) {
        // Values are written oldest first so replaying them through addString rebuilds the same
        // order.
        output.writeString(buffer[(head + i) % buffer.length]);
      }
    }
  }

  @Override
  protected final void addFunctionState(DataInput input) throws IOException {
    if (BooleanField.readBoolean(input)) {
      lastValue[0] = input.readString();
    }
    if (BooleanField.readBoolean(input)) {
      lastValue[1] = input.readString();
    }
    int count = input.readVInt();
    if (count > 0) {
      int slot = input.readVInt();
      for (int i = 0; i < count; i++) {
        addString(slot, input.readString());
      }
    }
  }

  @Override
  protected final void resetState() {
    lastValue[0] = defaultValue;
    lastValue[1] = defaultValue;
    for (int i = 0; i < length; i++) {
      buffer[(head + i) % buffer.length] = null;
    }
    head = 0;
    length = 0;
  }

  private static String[] grow(String[] source, int start, int length) {
    // grow also unrolls the ring so the copy starts at index 0.
    String[] result = new String[ArrayUtil.oversize(length + 1, 8)];
    for (int i = 0; i < length; i++) {
     result[i] = source[(start + i) % source.length];
    }
    return result;
  }

}
