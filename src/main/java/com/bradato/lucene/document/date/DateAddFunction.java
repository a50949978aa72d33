/*
 * Streams date_add when neither argument is constant, by pairing incoming dates with incoming
 * amounts. Whichever kind arrives first is buffered until a value of the other kind arrives. Then
 * one buffered value is popped, combined with the new value and emitted to the sink. Unpaired
 * values are dropped on flush, and both buffers are saved and restored through the function-state
 * hooks.
 */
package com.bradato.lucene.document.date;

import com.bradato.lucene.document.BinaryArgument;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.buffer.DateBuffer;
import com.bradato.lucene.document.buffer.IntegerBuffer;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.TimeUnitUtils;
import com.bradato.sdk.util.CalendarField;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;
import java.util.Calendar;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

final class DateAddFunction extends BinaryArgument {

  private final CalendarField op;
  private final Calendar calendar;
  private final TimeResolution resolution;
  private final DateBuffer dateBuffer;
  private final IntegerBuffer amountBuffer = new IntegerBuffer();
  
  public DateAddFunction(CalendarField op, 
                         Calendar calendar, 
                         FieldArgument x,
                         FieldArgument y) {
    
    super(x, y);
    
    this.op = op;
    this.calendar = calendar;

    // resolution cannot be more than it is naturally
    this.resolution = TimeUnitUtils.min(TimeUnitUtils.getResolution(op), x.getDateResolution());
    
    this.dateBuffer = new DateBuffer(resolution);

  }
  
  @Override
  public FieldType getType() {
    return FieldType.DATE;
  }
  
  @Override
  public TimeResolution getDateResolution() {
    return resolution;
  }
  
  private void run(long date, int amount) throws IOException {
    calendar.setTimeInMillis(date);
    op.add(calendar, amount);
    sink.addDate(sinkId, calendar.getTimeInMillis());
  }
  
  @Override
  public void addInteger(int i, int value) throws IOException {
    // A value is buffered only while the other buffer is empty, so at most one buffer holds values
    // at a time. For example, date d followed by amount 3 emits d plus 3 units as soon as the 3
    // arrives.
    if (dateBuffer.size() == 0) amountBuffer.addInteger(0, value);
    else run(dateBuffer.pop(), value);
  }
  
  @Override
  public void addDate(int i, long value) throws IOException {
    if (amountBuffer.size() == 0) dateBuffer.addDate(0, value);
    else run(value, amountBuffer.pop());
  }

  @Override
  public final void flush() throws IOException {
    dateBuffer.reset();
    amountBuffer.reset();
  }
  
  @Override
  protected final void saveFunctionState(DataOutput output) throws IOException {
    dateBuffer.flush(output);
    amountBuffer.flush(output);
  }
  
  @Override
  protected final void addFunctionState(DataInput input) throws IOException { 
    // Reads back in the order saveFunctionState wrote, dates then amounts, passing this function
    // as sink with ids 0 and 1.
    dateBuffer.addState(input, this, 0);
    amountBuffer.addState(input, this, 1);
  }
  
  @Override
  protected final void resetState() {
    dateBuffer.reset();
    amountBuffer.reset();
  }

}
