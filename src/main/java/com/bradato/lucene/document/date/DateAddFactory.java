/*
 * Adds an amount of a calendar field to a date in three forms. rewrite folds the call when both
 * arguments are constants, and reduces it to a null constant when either is null. eval applies
 * every amount to every date. createArgument picks a streaming function depending on which
 * argument is constant. All forms share the context's Calendar and reset its time before every
 * add, and they take the result resolution as TimeUnitUtils.min of the date's resolution and the
 * calendar field's resolution.
 */
package com.bradato.lucene.document.date;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.document.buffer.DateBuffer;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.buffer.FieldBuffers;
import com.bradato.lucene.document.constant.ConstantDate;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.TimeUnitUtils;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.DateAdd;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.util.CalendarField;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;
import java.util.Calendar;

public class DateAddFactory extends FieldExpressionFactory<DateAdd> {
  
  @Override 
  public FieldExpression rewrite(DocumentContext context, DateAdd input) {
    
    // A null from toConstant means the argument is not constant, while a NullValue means the null
    // constant. A null constant on either side folds to null even when the other side is not
    // constant.
    ConstantValue x = context.toConstant(input.getFirstArgument());
    ConstantValue y = context.toConstant(input.getSecondArgument());
    
    // date_add(null, x) => null
    if (x != null && x.isNull()) return new Constant();
    
    // date_add(x, null) => null
    if (y != null && y.isNull()) return new Constant();
    
    // date_add(x, y)
    if (x != null && y != null) {
      TimeResolution r = TimeUnitUtils.min(x.getDateResolution(), TimeUnitUtils.getResolution(input.getCalendarField()));
      Calendar cal = context.getCalendar();
      // The date is read at its own resolution and overwrites the shared calendar's time, so no
      // earlier calendar state leaks into the result.
      cal.setTimeInMillis(x.dateValue(x.getDateResolution()));
      input.getCalendarField().add(cal, y.intValue());
      return new ConstantDate(cal.getTime(), r).toFieldExpression();
    }
    
    // Left unchanged when either argument still depends on the document.
    return input;
  }

  @Override
  public FieldBuffer eval(DocumentContext  context, DateAdd input) throws IOException {
    
    Calendar   cal    = context.getCalendar();
    CalendarField f      = input.getCalendarField();
    FieldBuffer     date   = FieldBuffers.cast(context.eval(input.getFirstArgument()), FieldType.DATE);
    FieldBuffer     amount = FieldBuffers.cast(context.eval(input.getSecondArgument()), FieldType.INTEGER);
    FieldBuffer     result = new DateBuffer(TimeUnitUtils.min(date.getDateResolution(), TimeUnitUtils.getResolution(f)));
    
    // Produces the cross product, date-major: 2 dates and 3 amounts yield 6 values, the first
    // three from the first date. An empty side yields an empty result.
    for (int i = 0; i < date.size(); i++) {
      for (int j = 0; j < amount.size(); j++) {
        cal.setTimeInMillis(date.getDate(i));
        f.add(cal, amount.getInteger(j));
        result.addDate(0, cal.getTimeInMillis());
      }
    }
    
    return result;
  }
  
  @Override
  public FieldArgument createArgument(DocumentBuilder document, DateAdd field) throws IOException {

    Calendar   cal   = document.getCalendar();
    CalendarField f     = field.getCalendarField();
    
    FieldExpression x = field.getFirstArgument();
    FieldExpression y = field.getSecondArgument();

    ConstantValue cx = document.toConstant(x);
    ConstantValue cy = document.toConstant(y);

    // A constant date is checked first, so when both are constant the date is fixed and the amount
    // argument is streamed through DateAddAmountArgument.
    if (cx != null) {
      FieldArgument amount = toInteger(document.createArgument(y));
      TimeResolution resolution = TimeUnitUtils.min(cx.getDateResolution(), TimeUnitUtils.getResolution(f));
      return new DateAddAmountArgument(cx, f, cal, resolution).apply(amount);
    }
    
    // With only the amount constant, the date stream passes through DateAddAmountConstant, which
    // adds the same amount to each date.
    if (cy != null) {
      FieldArgument date = toDate(document.createArgument(x));
      TimeResolution resolution = TimeUnitUtils.min(date.getDateResolution(), TimeUnitUtils.getResolution(f));
      return new DateAddAmountConstant(cy, f, cal, resolution).apply(date);
    }
    
    // all non-constant fields get buffered
    return new DateAddFunction(f, cal, toDate(document.createArgument(x)), toInteger(document.createArgument(y)));

  }

  /**
   * Adds a fixed amount to each incoming date and forwards the shifted date to the downstream
   * sink.
   */
  private static class DateAddAmountConstant extends UnaryFunction {
    
    private final CalendarField field;
    private final Calendar calendar;
    private final int amount;
    private final TimeResolution resolution;
    
    public DateAddAmountConstant(ConstantValue amount, 
                                 CalendarField field, 
                                 Calendar calendar, 
                                 TimeResolution resolution) {
      // The amount is converted once here, so a constant that can't be read as an integer fails
      // when the argument is built, not per value.
      this.amount = amount.intValue();
      this.calendar = calendar;
      this.field = field;
      this.resolution = resolution;
    }
    
    @Override
    public FieldType getType() {
      return FieldType.DATE;
    }
    
    @Override
    public TimeResolution getDateResolution() {
      return resolution;
    }
    
    @Override
    public void addDate(int i, long value) throws IOException {
      calendar.setTimeInMillis(value);
      field.add(calendar, amount);
      sink.addDate(sinkId, calendar.getTimeInMillis());
    }
    
  }
  
  /**
   * Adds each incoming integer amount to one fixed date and emits one date per amount.
   */
  private static class DateAddAmountArgument extends UnaryFunction {
    
    private final CalendarField field;
    private final Calendar calendar;
    private final TimeResolution resolution;
    private final long dateValue;
    
    public DateAddAmountArgument(ConstantValue date, 
                                           CalendarField field, 
                                           Calendar calendar, 
                                           TimeResolution resolution) {
      // The date is read once at its own resolution. Each addInteger restarts from this value, so
      // successive amounts don't accumulate.
      this.dateValue = date.dateValue(date.getDateResolution());
      this.calendar = calendar;
      this.field = field;
      this.resolution = resolution;
    }
    
    @Override
    public FieldType getType() {
      return FieldType.DATE;
    }
    
    @Override
    public TimeResolution getDateResolution() {
      return resolution;
    }
    
    @Override
    public void addInteger(int i, int value) throws IOException {
      calendar.setTimeInMillis(dateValue);
      field.add(calendar, value);
      sink.addDate(sinkId, calendar.getTimeInMillis());
    }
    
  }
  
}
