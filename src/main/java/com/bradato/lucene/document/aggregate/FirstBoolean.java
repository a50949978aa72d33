/*
 * Keeps one boolean out of the values it sees, either the first or the latest, as set by the
 * FirstMode. acceptValue starts as the mode's acceptFirst and becomes acceptNext after each value
 * is taken: if acceptNext is false only the first value is kept, and if true each value overwrites
 * the last. count records how many values arrived, and a count of zero means nothing is emitted or
 * stored. Merged states follow the same accept rule, so they must be added in the order of the
 * values they hold.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.cache.BooleanField;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * A buffer that records the first instance of its set value.
 *
 */
final class FirstBoolean extends Aggregate {
  private final boolean acceptFirst;
  private final boolean acceptNext;
  private boolean acceptValue;
  private long count = 0;
  private boolean currentValue;

  public FirstBoolean(FirstMode mode) {
    this.acceptFirst = mode.acceptFirst();
    this.acceptNext = mode.acceptNext();
    // reset restores this starting flag, so each group applies the mode afresh.
    this.acceptValue = acceptFirst;
  }
  
  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.aggregate.Aggregate#getType()
   */
  @Override
  public FieldType getType() {
    return FieldType.BOOLEAN;
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.aggregate.Aggregate#flush(com.bradato.lucene.document.FieldCollector, int)
   */
  @Override
  public void flush(FieldCollector sink, int sinkId) throws IOException {
    // currentValue is not cleared by reset, so count alone decides whether a value exists.
    if (count != 0) {
      sink.addBoolean(sinkId, currentValue);
    }
  }
  
  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.aggregate.Aggregate#reset()
   */
  @Override
  public void reset() {
    count = 0;
    acceptValue = acceptFirst;
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.aggregate.Aggregate#flush(org.apache.lucene.store.DataOutput)
   */
  @Override
  public void flush(DataOutput output) throws IOException {
    output.writeVLong(count);
    if (count != 0) {
      BooleanField.writeBoolean(output, currentValue);
    }
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.aggregate.Aggregate#addState(org.apache.lucene.store.DataInput)
   */
  @Override
  public void addState(DataInput input) throws IOException {
    long newCount = input.readVLong();
    // A saved state counts as one value for the accept rule, however many it holds, while the
    // counts are added in full.
    if (newCount != 0) {
      boolean value = BooleanField.readBoolean(input);
      if (acceptValue) {
        currentValue = value;
        acceptValue = acceptNext;
      }
      count += newCount;
    }
  }
  
  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldCollector#addBoolean(int, boolean)
   */
  @Override
  public void addBoolean(int i, boolean value) {
    count++;
    if (acceptValue) {
      currentValue = value;
      acceptValue = acceptNext;
    }
  }

}
