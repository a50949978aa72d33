/*
 * Evaluates a comparison between two child arguments that may each stream several values, sending
 * index 0 for the left side and any other index for the right. Each new value is checked against
 * every value buffered so far from the other side. The first pair that satisfies the operator sets
 * result, after which all further values are ignored. flush writes true if a pair matched, false
 * if both sides had values and none matched, and nothing if either side was empty. State can be
 * saved and restored through the two buffers and the result flag.
 */
package com.bradato.lucene.document.logical;

import com.bradato.lucene.document.BinaryArgument;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.buffer.FieldBuffers;
import com.bradato.lucene.document.cache.BooleanField;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.geo.Shape;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.BytesRef;

public class CompareArgument extends BinaryArgument {
  /**
   * Supplies the typed pairwise comparisons, each taking one value and the other side's buffer.
   */
  protected final CompareOperator op;
  /**
   * Values from argument 0 that have not yet matched anything on the other side.
   */
  private final FieldBuffer slotA;
  /**
   * Values from argument 1 that have not yet matched anything on the other side.
   */
  private final FieldBuffer slotB;
  /**
   * Set once any pair matches; from then on the add methods do nothing until flush or reset.
   */
  protected boolean result = false;
  
  public CompareArgument(CompareOperator op, FieldArgument a, FieldArgument b) {
    super(a, b);
    this.op = op;
    // Each buffer is created from its own argument, so values are kept in that argument's own
    // type.
    this.slotA = FieldBuffers.getBuffer(a);
    this.slotB = FieldBuffers.getBuffer(b);
  }

  @Override
  public final FieldType getType() {
    return FieldType.BOOLEAN;
  }

  @Override
  public void addBoolean(int i, boolean value) throws IOException {
    if (!result) {
      if (i == 0) {
        // The left value is always passed first, in both branches, so operand order holds for
        // operators that are not symmetric.
        if (op.compareBoolean(value, slotB)) {
          result = true;
        } else {
          // Buffered only when it did not match, since after a match the buffers are no longer
          // needed.
          slotA.addBoolean(i, value);
        }
      } else {
        // Any index other than 0 is treated as the right-hand argument.
        if (op.compareBoolean(slotA, value)) {
          result = true;
        } else {
          slotB.addBoolean(i, value);
        }
      }
    }
  }

  @Override
  public void addInteger(int i, int value) throws IOException {
    if (!result) {
      if (i == 0) {
        if (op.compareInteger(value, slotB)) {
          result = true;
        } else {
          slotA.addInteger(i, value);
        }
      } else {
        if (op.compareInteger(slotA, value)) {
          result = true;
        } else {
          slotB.addInteger(i, value);
        }
      }
    }
  }

  @Override
  public void addLong(int i, long value) throws IOException {
    if (!result) {
      if (i == 0) {
        if (op.compareLong(value, slotB)) {
          result = true;
        } else {
          slotA.addLong(i, value);
        }
      } else {
        if (op.compareLong(slotA, value)) {
          result = true;
        } else {
          slotB.addLong(i, value);
        }
      }
    }
  }

  @Override
  public void addFloat(int i, float value) throws IOException {
    if (!result) {
      if (i == 0) {
        if (op.compareFloat(value, slotB)) {
          result = true;
        } else {
          slotA.addFloat(i, value);
        }
      } else {
        if (op.compareFloat(slotA, value)) {
          result = true;
        } else {
          slotB.addFloat(i, value);
        }
      }
    }
  }

  @Override
  public void addDouble(int i, double value) throws IOException {
    if (!result) {
      if (i == 0) {
        if (op.compareDouble(value, slotB)) {
          result = true;
        } else {
          slotA.addDouble(i, value);
        }
      } else {
        if (op.compareDouble(slotA, value)) {
          result = true;
        } else {
          slotB.addDouble(i, value);
        }
      }
    }
  }

  @Override
  public void addMoney(int i, long value) throws IOException {
    if (!result) {
      if (i == 0) {
        if (op.compareMoney(value, slotB)) {
          result = true;
        } else {
          slotA.addMoney(i, value);
        }
      } else {
        if (op.compareMoney(slotA, value)) {
          result = true;
        } else {
          slotB.addMoney(i, value);
        }
      }
    }
  }

  @Override
  public void addDecimal(int i, BigDecimal value) throws IOException {
    if (!result) {
      if (i == 0) {
        if (op.compareDecimal(value, slotB)) {
          result = true;
        } else {
          slotA.addDecimal(i, value);
        }
      } else {
        if (op.compareDecimal(slotA, value)) {
          result = true;
        } else {
          slotB.addDecimal(i, value);
        }
      }
    }
  }

  @Override
  public void addDate(int i, long value) throws IOException {
    if (!result) {
      if (i == 0) {
        if (op.compareDate(value, slotB)) {
          result = true;
        } else {
          slotA.addDate(i, value);
        }
      } else {
        if (op.compareDate(slotA, value)) {
          result = true;
        } else {
          slotB.addDate(i, value);
        }
      }
    }
  }

  @Override
  public void addString(int i, CharSequence value) throws IOException {
    if (!result) {
      if (i == 0) {
        if (op.compareString(value, slotB)) {
          result = true;
        } else {
          slotA.addString(i, value);
        }
      } else {
        if (op.compareString(slotA, value)) {
          result = true;
        } else {
          slotB.addString(i, value);
        }
      }
    }
  }

  @Override
  public void addPoint(int i, double x, double y) throws IOException {
    if (!result) {
      if (i == 0) {
        if (op.comparePoint(x, y, slotB)) {
          result = true;
        } else {
          slotA.addPoint(i, x, y);
        }
      } else {
        if (op.comparePoint(slotA, x, y)) {
          result = true;
        } else {
          slotB.addPoint(i, x, y);
        }
      }
    }
  }

  @Override
  public void addShape(int i, Shape value) throws IOException {
    if (!result) {
      if (i == 0) {
        if (op.compareShape(value, slotB)) {
          result = true;
        } else {
          slotA.addShape(i, value);
        }
      } else {
        if (op.compareShape(slotA, value)) {
          result = true;
        } else {
          slotB.addShape(i, value);
        }
      }
    }
  }

  @Override
  public void addBinary(int i, BytesRef value) throws IOException {
    if (!result) {
      if (i == 0) {
        if (op.compareBytes(value, slotB)) {
          result = true;
        } else {
          slotA.addBinary(i, value);
        }
      } else {
        if (op.compareBytes(slotA, value)) {
          result = true;
        } else {
          slotB.addBinary(i, value);
        }
      }
    }
  }

  @Override
  public final void flush() throws IOException {
    // A match decides the outcome even if the other buffer is empty at this point.
    if (result) {
      sink.addBoolean(sinkId, true);
    } else if ((slotA.size() == 0) || (slotB.size() == 0)) {
      // if either argument is empty send nothing
    } else {
      sink.addBoolean(sinkId, false);
    }
    // Clears all per-document state so the next round starts with no result and empty buffers.
    result = false;
    slotA.reset();
    slotB.reset();
  }
  
  @Override
  protected final void saveFunctionState(DataOutput output) throws IOException {
    if (result) {
      BooleanField.writeBoolean(output, true);
    } else {
      BooleanField.writeBoolean(output, false);
      slotA.flush(output);
      slotB.flush(output);
    }
  }
  
  @Override
  protected final void addFunctionState(DataInput input) throws IOException {
    // The flag is read first to know whether buffer data follows, and the buffers are restored in
    // the order they were written, with slot indexes 0 and 1.
    if (BooleanField.readBoolean(input)) {
      result = true;
    } else {
      slotA.addState(input, this, 0);
      slotB.addState(input, this, 1);
    }
  }

  @Override
  protected final void resetState() {
    result = false;
    slotA.reset();
    slotB.reset();
  }
}
