/*
 * Computes the difference between two date expressions as a long, end minus start, in a chosen
 * calendar unit. rewrite folds constant arguments ahead of time, eval works on evaluated buffers,
 * and createArgument builds a streaming argument, using ConstantDateDiff when one side is constant
 * and DateDiffFunction otherwise. getInstance maps the unit to a DateDiffMethod: fixed-length
 * units share TimeDiff instances, while week, month, quarter and year each get a new CalendarDiff
 * over the context's Calendar.
 */
package com.bradato.lucene.document.date;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.buffer.FieldBuffers;
import com.bradato.lucene.document.buffer.LongBuffer;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.fields.Cast;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.DateDiff;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.util.CalendarField;

import java.io.IOException;
import java.util.Calendar;

public class DateDiffFactory extends FieldExpressionFactory<DateDiff> {
  
  
  private static final long MS_IN_DAY = 1000L*60L*60L*24L;
  
  /**
   * These are stateless and shared. Each divides epoch milliseconds by its unit, so DAY counts UTC
   * midnights crossed, not local ones.
   */
  private static final DateDiffMethod MS = new TimeDiff(1);
  private static final DateDiffMethod SEC = new TimeDiff(1000);
  private static final DateDiffMethod MIN = new TimeDiff(1000*60);
  private static final DateDiffMethod HR = new TimeDiff(1000*60*60);
  private static final DateDiffMethod DAY = new TimeDiff(MS_IN_DAY);

  @Override
  public FieldExpression rewrite(DocumentContext context, DateDiff input) {
    ConstantValue start = context.toConstant(input.getFirstArgument());
    ConstantValue end = context.toConstant(input.getSecondArgument());
    
    // A constant null on either side makes the result an argument-less Constant, even when the
    // other side is not constant.
    if (start != null && start.isNull()) {
      return new Constant();
    }
    if (end != null && end.isNull()) {
      return new Constant();
    }
    // When both sides are constant, each side is converted from its own date resolution and the
    // difference is cast to LONG.
    if (start != null && end != null) {
      DateDiffMethod method = getInstance(input.getCalendarField(), context.getCalendar());
      return new Cast(new Constant(method.diff(start.dateValue(start.getDateResolution()), end.dateValue(end.getDateResolution()))), SchemaField.Type.LONG);
    }
    return input;
  }

  @Override
  public FieldBuffer eval(DocumentContext context, DateDiff input) throws IOException {
    DateDiffMethod method = getInstance(input.getCalendarField(), context.getCalendar());
    
    FieldBuffer start = FieldBuffers.cast(context.eval(input.getFirstArgument()), FieldType.DATE);
    FieldBuffer end = FieldBuffers.cast(context.eval(input.getSecondArgument()), FieldType.DATE);
    

    FieldBuffer result = new LongBuffer();
    
    // Every start is paired with every end, and all results go into slot 0. For example, 2 start
    // dates and 3 end dates give 6 longs, and an empty side gives none.
    for (int i=0; i<start.size(); i++) {
      for (int j=0; j<end.size(); j++) {
        result.addLong(0, method.diff(start.getDate(i), end.getDate(j)));
      }
    }   
    return result;
  }

  @Override
  public FieldArgument createArgument(DocumentBuilder document, DateDiff field) throws IOException {
    FieldExpression start = field.getFirstArgument();
    FieldExpression end = field.getSecondArgument();
    ConstantValue cstart = document.toConstant(start);
    ConstantValue cend = document.toConstant(end);
    DateDiffMethod method = getInstance(field.getCalendarField(), document.getCalendar());
    
    // A constant start wins, so two constants take this branch. ConstantDateDiff passes the
    // streamed value first, so InvertDateDiff swaps the order back to end minus start.
    if (cstart != null) {
      return new ConstantDateDiff(new InvertDateDiff(method), cstart).apply(toDate(document.createArgument(end))); 
    }
    if (cend != null) {
      return new ConstantDateDiff(method, cend).apply(toDate(document.createArgument(start)));
    }
    return new DateDiffFunction(method, toDate(document.createArgument(start)), toDate(document.createArgument(end)));	
    
  }
  
  /**
   * Streams one long per incoming date, calling diff with that date first and the constant second.
   * The constant is converted once, at construction.
   */
  private static class ConstantDateDiff extends UnaryFunction {
    private final DateDiffMethod method;
    private final long dateValue;
    
    public ConstantDateDiff(DateDiffMethod method, ConstantValue end) {
      this.method = method;
      this.dateValue = end.dateValue(end.getDateResolution());
    }

    @Override
    public FieldType getType() {
      return FieldType.LONG;
    }
    
    @Override
    public void addDate(int i, long value) throws IOException {
      sink.addLong(sinkId, method.diff(value, dateValue));
    }
  }

  
  /**
   * All three day-of units give the same whole-day count. Calendar units keep the passed Calendar
   * itself, so its time zone and week start shape the result.
   */
  public static DateDiffMethod getInstance(CalendarField field, Calendar cal) {
    switch (field) {
      case MILLISECOND: return MS;
      case SECOND: return SEC;
      case MINUTE: return MIN;
      case HOUR: return HR;
      case DAYOFYEAR: 
      case DAYOFWEEK: 
      case DAYOFMONTH: return DAY;
      case WEEK: return new CalendarDiff(CalendarOp.WEEK, cal);
      case MONTH: return new CalendarDiff(CalendarOp.MONTH, cal);
      case QUARTER: return new CalendarDiff(CalendarOp.QUARTER, cal);
      case YEAR: return new CalendarDiff(CalendarOp.YEAR, cal);
      default: throw new IllegalArgumentException("Unsupported Field: " + field);
    }
  }
  
  
  private static final class InvertDateDiff implements DateDiffMethod {
    private final DateDiffMethod base;
    
    public InvertDateDiff(DateDiffMethod base) {
      this.base = base;
    }
    @Override
    public long diff(long start, long end) {
      return base.diff(end, start);
    }
  }
  
  private static final class TimeDiff implements DateDiffMethod {
    private final long resolution;
    
    public TimeDiff(long resolution) {
      this.resolution = resolution;
    }
    @Override
    public long diff(long start, long end) {
      // Each date is truncated to the unit before subtracting, so 999 ms to 1000 ms is one second
      // apart. Division rounds down, so dates before the epoch truncate to the unit's start too.
      return Math.floorDiv(end, resolution) - Math.floorDiv(start, resolution);
    }
  }
  
  
  /**
   * Each constant maps a date to a running count in its unit, so two counts differ by the number
   * of unit boundaries crossed. For MONTH, December 2020 gives 2020*12+11 and January 2021 gives
   * 2021*12, which are 1 apart.
   */
  private static enum CalendarOp {
    WEEK {
      @Override
      public long get(Calendar cal) {
        // For a 7-day week, offset is the number of days since the week's first day. A Wednesday
        // (4) with weeks starting Sunday (1) gives (7+4-1)%7 = 3.
        long max = cal.getMaximum(Calendar.DAY_OF_WEEK);
        long offset = (max + cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek()) % max;
        // Week number is the whole local days since epoch, less the offset to the week start,
        // divided by 7 rounding down.
        long localMillis = cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        return Math.floorDiv(Math.floorDiv(localMillis, MS_IN_DAY) - offset, 7L);
      }
    },
    MONTH {
      @Override
      public long get(Calendar cal) {
        return cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);
      }
    },
    QUARTER {
      @Override
      public long get(Calendar cal) {
        return cal.get(Calendar.YEAR) * 4 + cal.get(Calendar.MONTH)/3;
      }
    },
    YEAR {
      @Override
      public long get(Calendar cal) {
        return cal.get(Calendar.YEAR);
      }
    },
    
    ;
    

    public abstract long get(Calendar cal);
  }
  
  /**
   * diff moves the shared Calendar to start, then to end, and leaves it there. Calls that share
   * one Calendar must not overlap.
   */
  private static final class CalendarDiff implements DateDiffMethod {
    private final Calendar cal;
    private final CalendarOp op;
    
    public CalendarDiff(CalendarOp op, Calendar cal) {
      this.cal = cal;
      this.op = op;
    }
    
    @Override
    public final long diff(long start, long end) {
      cal.setTimeInMillis(start);  
      long st = op.get(cal);
      cal.setTimeInMillis(end);
      long et = op.get(cal);
      return et-st;
    }
  }
  
  
}
