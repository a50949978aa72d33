/*
 * Sorts on a double computed per document by the field expression: pushing a doc into a segment
 * consumer and flushing the expression calls back addDouble, otherwise nextValue stays at the
 * order's default. compareTop evaluates the current segment's doc and records it in nextDoc, so a
 * following set for that doc stores the value without evaluating again. compareRandom and encode
 * evaluate a doc of any segment by index and reset nextDoc; encode returns the value in 7-bit
 * string form.
 */
package com.bradato.lucene.search.sort;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldArgument;

import java.io.IOException;

/**
 * Implements a comparator for numeric fields.
 */
public final class DoubleFieldComparator extends FieldComparator {

  private final double[] values;
  private final double defaultValue;
  private double top;
  private double nextValue;

  /**
   * Constructor.
   */
  public DoubleFieldComparator(
      DocumentBuilder context,
      FieldArgument arg,
      SortInfo sort,
      SortMode order)
      throws IOException {
    super(context, arg, order.ascending);
    // Value kept for documents for which the expression yields nothing.
    this.defaultValue = order.doubleValue();
    this.values = sort.doubleSlots();
  }

  @Override
  public final int compare(int slot1, int slot2) {
    return compare(values[slot1], values[slot2]);
  }

  @Override
  public final int compareRandom(int index, int base, int doc)
      throws IOException {
    // Reset so a later set does not take this other-segment value as the current doc's.
    nextDoc = -1;
    nextValue = defaultValue;
    segments[index].addDoc(doc);
    expression.flush();
    return compare(top, nextValue);
  }

  @Override
  public final int compareTop(int doc) throws IOException {
    // Marking the doc lets set reuse nextValue.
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
    // Slot values use the same 7-bit string form that encode returns.
    return NumberUtils.encodeDouble7bit(values[slot]);
  }

  @Override
  public String encode(int index, int base, int doc) throws IOException {
    nextDoc = -1;
    nextValue = defaultValue;
    segments[index].addDoc(doc);
    expression.flush();
    return NumberUtils.encodeDouble7bit(nextValue);
  }

  @Override
  public void addDouble(int doc, double value) {
    this.nextValue = value;
  }
}
