/*
 * Base for the AND, OR and NOT arguments, which reduce the values of several arguments to one
 * boolean per flush. Each typed add method turns a value into a boolean and passes it to
 * addBoolean. addBoolean records two things: whether any argument produced defaultValue, and which
 * arguments produced at least one other value. flush writes defaultValue if it was seen. Otherwise
 * it writes the opposite value only when every argument produced something, and it writes nothing
 * when some argument had no values. The two flags can be saved and merged between states.
 */
package com.bradato.lucene.document.logical;

import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.MultiaryArgument;
import com.bradato.lucene.document.cache.BooleanField;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.geo.Shape;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.BytesRef;

abstract class LogicalArgument extends MultiaryArgument {
  /**
   * The value that decides the result as soon as any argument yields it: false for a conjunction,
   * true for a disjunction.
   */
  private final boolean defaultValue;
  private final boolean[] nullSet;  // per argument: whether no non-default value has been seen yet
  private boolean containsDefault = false;  // whether we have seen the defaultValue from any argument

  public LogicalArgument(FieldArgument[] args, boolean defaultValue) {
    super(args);
    
    this.defaultValue = defaultValue;
    this.nullSet = new boolean[args.length];
    resetState();
  }
    
  @Override
  public final FieldType getType() {
    return FieldType.BOOLEAN;
  }
  
  /* Methods to collect the arguments and values */
  
  @Override
  public void addBoolean(int i, boolean value) throws IOException {
    // Example for a conjunction, whose default is false: argument 0 adds true and argument 1 adds
    // false. nullSet[0] becomes false and containsDefault becomes true, so flush writes false.
    if (value == defaultValue)
      containsDefault = true;
    else
      nullSet[i] = false;
  }
  
  @Override
  public final void addString(int i, BytesRef value) throws IOException {
    // Empty strings count as false and non-empty strings as true. For numbers, dates and money,
    // any non-zero value counts as true.
    addBoolean(i, value.length > 0);
  }
  
  @Override
  public final void addString(int i, CharSequence value) throws IOException {
    addBoolean(i, value.length() > 0);
  }
  
  @Override
  public final void addInteger(int i, int value) throws IOException {
    addBoolean(i, value != 0);
  }
  
  @Override
  public final void addLong(int i, long value) throws IOException {
    addBoolean(i, value != 0);
  }
  
  @Override
  public final void addFloat(int i, float value) throws IOException {
    addBoolean(i, value != 0);
  }
  
  @Override
  public final void addDouble(int i, double value) throws IOException {
    addBoolean(i, value != 0);
  }
  
  @Override
  public final void addDate(int i, long value) throws IOException {
    addBoolean(i, value != 0);
  }
  
  @Override
  public final void addMoney(int i, long value) throws IOException {
    addBoolean(i, value != 0);
  }
  
  @Override
  public final void addDecimal(int i, BigDecimal value) throws IOException {
    // compareTo ignores scale, so a value such as 0.00 counts as zero.
    addBoolean(i, value.compareTo(BigDecimal.ZERO) != 0);
  }
  
  @Override
  public final void addPoint(int i, double x, double y) throws IOException {
    // Points and shapes always count as true.
    addBoolean(i, true);
  }
  
  @Override
  public final void addShape(int i, Shape value) throws IOException {
    addBoolean(i, true);
  }
  
  /* ======================================================================== */
  
  @Override
  public final void flush() throws IOException {
    // Example for a disjunction, whose default is true: both arguments add only false.
    // containsDefault stays false and no nullSet entry is set, so flush writes false. If one
    // argument added nothing, flush writes no value at all.
    if (containsDefault)
      sink.addBoolean(sinkId, defaultValue);
    else if (!containsNull())
      sink.addBoolean(sinkId, !defaultValue);
    
    // The state is cleared after each flush so the next document starts from all arguments null.
    resetState();
  }
  
  private boolean containsNull() {
    for (int i=0; i<nullSet.length; i++) {
      if (nullSet[i])
        return true;
    }
    return false;
  }

  /* ======================================================================== */
  
  @Override
  protected final void saveFunctionState(DataOutput output) throws IOException {
    BooleanField.writeBoolean(output, containsDefault);
    // Writes containsDefault first and then one flag per argument. addFunctionState reads them
    // back in the same order.
    for (int i=0; i<nullSet.length; i++) {
      BooleanField.writeBoolean(output, nullSet[i]);
    }
  }
  
  @Override
  protected final void addFunctionState(DataInput input) throws IOException {
    // Merging ORs containsDefault and ANDs each null flag, because an argument stays null only if
    // no merged state saw a value for it.
    containsDefault = BooleanField.readBoolean(input) || containsDefault;
    for (int i=0; i<nullSet.length; i++) {
      nullSet[i] = BooleanField.readBoolean(input) && nullSet[i];
    }
  }
  
  @Override
  protected final void resetState() {
    containsDefault = false;
    Arrays.fill(nullSet, true);
  }
}
