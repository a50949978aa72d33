/*
 * Extracts one calendar field from each date as an integer, reading it through the Calendar
 * supplied by the document context.
 */
package com.bradato.lucene.document.date;

import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.UnaryFunctionFactory;
import com.bradato.lucene.document.cast.DateCast;
import com.bradato.lucene.schema.DataType;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.search.fields.DateExtract;
import com.bradato.sdk.util.CalendarField;

import java.io.IOException;
import java.util.Calendar;

public class DateExtractFactory extends UnaryFunctionFactory<DateExtract> {

  @Override
  protected DateExtractFunction createFunction(DocumentContext context, DateExtract input,
          DataType.Aware arg) throws IOException {
    return new DateExtractFunction(input.getCalendarField(), context.getCalendar());
  }
  private static final class DateExtractFunction extends DateCast {
    private final CalendarField field;
    private final Calendar calendar;
    
    public DateExtractFunction(CalendarField field, Calendar calendar) {
      this.calendar = calendar;
      this.field = field;
    }
    @Override
    public FieldType getType() {
      return FieldType.INTEGER;
    }
    
    @Override
    public void addDate(int i, long value) throws IOException {
      // The context's Calendar is set to each date before the field is read, so its time zone and
      // settings decide the result. Calls sharing that Calendar must not overlap.
      calendar.setTimeInMillis(value);
      sink.addInteger(sinkId, field.get(calendar));
    }
  }
}
