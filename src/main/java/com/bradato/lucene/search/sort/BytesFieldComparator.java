/*
 * Sorts on a binary value computed per document by an expression: pushing a doc into a segment
 * consumer and flushing the expression calls back addBinary or addDecimal, which set nextValue;
 * otherwise the order's default remains. Slot values live in BytesRef slots taken from SortInfo.
 * nextDoc remembers the doc last evaluated in the current segment, so set can reuse the value
 * compareTop just computed.
 */
package com.bradato.lucene.search.sort;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.cache.BinaryField;
import com.bradato.lucene.util.DecimalRegister;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.util.BytesRef;

/**
 * Implements a comparator for text fields.
 */
public final class BytesFieldComparator extends FieldComparator {

  private final DecimalRegister decimal;
  /**
   * Shared slot storage from SortInfo; set writes into it and compare and setTop read from it.
   */
  private final BytesRef[] values;
  private final BytesRef defaultValue;
  private BytesRef top;
  private BytesRef nextValue;

  /**
   * Constructor.
   */
  public BytesFieldComparator(
      DocumentBuilder context,
      FieldArgument arg,
      SortInfo sort,
      SortMode order)
      throws IOException {
    super(context, arg, order.ascending);
    this.decimal = new DecimalRegister();
    // Used for any document for which the expression produces no value.
    this.defaultValue = order.binaryValue();
    this.values = sort.objectSlots(BytesRef.class);
  }

  @Override
  public final int compare(int slot1, int slot2) {
    return compare(values[slot1], values[slot2]);
  }

  @Override
  public final int compareRandom(int index, int base, int doc)
      throws IOException {
    // nextDoc is reset because this evaluation may be in another segment, so a later set must not
    // reuse nextValue as if it were for the current segment.
    nextDoc = -1;
    nextValue = defaultValue;
    segments[index].addDoc(doc);
    expression.flush();
    return compare(top, nextValue);
  }

  @Override
  public final int compareTop(int doc) throws IOException {
    // Recording doc lets a following set for the same doc skip evaluating it again.
    nextDoc = doc;
    nextValue = defaultValue;
    context.addScore(scorer);
    current.addDoc(doc);
    expression.flush();
    return compare(top, nextValue);
  }

  @Override
  public final void setTop(int top) {
    this.top = values[top];
  }

  @Override
  public final void set(int slot, int doc) throws IOException {
    // Calling is only required if this is the first visit,
    // otherwise the value is already correct.
    if (nextDoc != doc) {
      nextDoc = doc;
      nextValue = defaultValue;
      context.addScore(scorer);
      current.addDoc(doc);
      expression.flush();
    }
    values[slot] = nextValue;
  }

  @Override
  public final String get(int slot) {
    return BinaryField.toString(values[slot]);
  }

  @Override
  public String encode(int index, int base, int doc) throws IOException {
    nextDoc = -1;
    nextValue = defaultValue;
    segments[index].addDoc(doc);
    expression.flush();
    return BinaryField.toString(nextValue);
  }

  @Override
  public void addBinary(int doc, BytesRef value) {
    // Copying keeps the stored slot value independent of the caller's buffer.
    this.nextValue = BytesRef.deepCopyOf(value);
  }

  @Override
  public void addDecimal(int doc, BigDecimal value) {
    // Decimals become bytes through one reused DecimalRegister, so they sort by that byte encoding
    // alongside binary values.
    this.decimal.setValue(value);
    this.nextValue = decimal.toBytesRef();
  }

}
