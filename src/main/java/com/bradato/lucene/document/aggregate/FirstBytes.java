/*
 * Keeps one binary value, either the first or the latest, using the same FirstMode accept flags
 * and count as the other First classes. Values added directly are deep-copied. Values merged from
 * a stream are read into a new BytesRef, or skipped if the accept rule rejects them. The state is
 * the count, then the length and bytes when the count is not zero.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.BytesRef;

/**
 * A buffer that records the first instance of its set value.
 *
 */
final class FirstBytes extends Aggregate {
  private final boolean acceptFirst;
  private final boolean acceptNext;
  private boolean acceptValue;
  private long count = 0;
  private BytesRef currentValue = null;  

  public FirstBytes(FirstMode mode) {
    this.acceptFirst = mode.acceptFirst();
    this.acceptNext = mode.acceptNext();
    this.acceptValue = acceptFirst;
  }
  
  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.aggregate.Aggregate#getType()
   */
  @Override
  public FieldType getType() {
    return FieldType.BINARY;
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.aggregate.Aggregate#flush(com.bradato.lucene.document.FieldCollector, int)
   */
  @Override
  public void flush(FieldCollector sink, int sinkId) throws IOException {
    if (count != 0) {
      sink.addBinary(sinkId, currentValue);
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
    // Clearing the reference drops the held bytes between groups; count still decides whether
    // anything is emitted.
    currentValue = null;
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.aggregate.Aggregate#flush(org.apache.lucene.store.DataOutput)
   */
  @Override
  public void flush(DataOutput output) throws IOException {
    output.writeVLong(count);
    if (count != 0) {
      // The length is written ahead of the bytes so that addState can either read them or skip
      // them.
      output.writeVInt(currentValue.length);
      output.writeBytes(currentValue.bytes, currentValue.offset, currentValue.length);
    }
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.aggregate.Aggregate#addState(org.apache.lucene.store.DataInput)
   */
  @Override
  public void addState(DataInput input) throws IOException {
    long newCount = input.readVLong();
    if (newCount != 0) {
      int length = input.readVInt();
      if (acceptValue) {
        //Okay, we don't really need jump through all the hoops of indirection
        //to avoid a copy operation here.  Just do what's easy.
        
        currentValue = new BytesRef(length);
        currentValue.length = length;
        currentValue.offset = 0;
        input.readBytes(currentValue.bytes, 0, length);
        acceptValue = acceptNext;
        
      } else {
        // Rejected bytes must still be consumed, or the next field read from the stream would
        // start in the middle of this value.
        input.skipBytes(length);
      }
      count += newCount;
    }
  }
  
  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldCollector#addBinary(int, org.apache.lucene.util.BytesRef)
   */
  @Override
  public void addBinary(int i, BytesRef value) {
    count++;
    if (acceptValue) {
      // Keeps its own copy, so the stored value does not rely on the caller's buffer after the
      // call returns.
      currentValue = BytesRef.deepCopyOf(value);
      acceptValue = acceptNext;
    }
  }

}
