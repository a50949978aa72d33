/*
 * Sorts on a float computed per document by the field expression: a doc pushed into a segment
 * consumer, followed by a flush, triggers addFloat, and without that call nextValue keeps the
 * order's default. compareTop works on the current segment and records the doc in nextDoc, so set
 * for that doc copies the value instead of evaluating again. compareRandom and encode can evaluate
 * a doc of any segment and clear nextDoc, and encode renders the result in 7-bit string form.
 */
package com.bradato.lucene.search.sort;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldArgument;

import java.io.IOException;

/**
 * Implements a comparator for numeric fields.
 */
public final class FloatFieldComparator extends FieldComparator {

  private final float[] values;
  private final float defaultValue;
  private float top;
  private float nextValue;

  /**
   * Constructor.
   */
  public FloatFieldComparator(
      DocumentBuilder context,
      FieldArgument arg,
      SortInfo sort,
      SortMode order)
      throws IOException {
    super(context, arg, order.ascending);
    // Value kept for documents for which the expression yields nothing.
    this.defaultValue = order.floatValue();
    this.values = sort.floatSlots();
  }

  @Override
  public int compare(int slot1, int slot2) {
    return compare(values[slot1], values[slot2]);
  }

  @Override
  public int compareRandom(int index, int base, int doc)
      throws IOException {
    // Cleared so a later set evaluates its doc instead of reusing this other-segment value.
    nextDoc = -1;
    nextValue = defaultValue;
    segments[index].addDoc(doc);
    expression.flush();
    return compare(top, nextValue);
  }

  @Override
  public int compareTop(int doc) throws IOException {
    // Marking the doc lets set reuse nextValue.
    nextDoc = doc;
    nextValue = defaultValue;
    context.addScore(scorer);
    current.addDoc(doc);
    expression.flush();
    return compare(top, nextValue);
  }

  @Override
  public void setTop(int top) {
    this.top = values[top];
  }

  @Override
  public void set(int slot, int doc) throws IOException {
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
  public String get(int slot) {
    // Slot values use the same 7-bit string form that encode returns.
    return NumberUtils.encodeFloat7bit(values[slot]);
  }

  @Override
  public String encode(int index, int base, int doc) throws IOException {
    nextDoc = -1;
    nextValue = defaultValue;
    segments[index].addDoc(doc);
    expression.flush();
    return NumberUtils.encodeFloat7bit(nextValue);
  }

  @Override
  public void addFloat(
      int doc,
      float value) {
    this.nextValue = value;
  }

}
