/*
 * Formats each date as a string, using the expression's pattern in the context's time zone.
 */
package com.bradato.lucene.document.date;

import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.UnaryFunctionFactory;
import com.bradato.lucene.document.cast.DateCast;
import com.bradato.lucene.schema.DataType;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.search.fields.DateFormat;

import java.io.IOException;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class DateFormatFactory extends UnaryFunctionFactory<DateFormat> {

  @Override
  protected DateFormatFunction createFunction(DocumentContext context, DateFormat input, DataType.Aware arg)
          throws IOException {
    return new DateFormatFunction(getFormat(input, context.getTimeZone()));
  }
  
  /**
   * FastDateFormat.getInstance returns a cached formatter per pattern and zone, so building a
   * function per expression does not reparse the pattern each time.
   */
  private static FastDateFormat getFormat(DateFormat field, TimeZone timeZone) {
    return FastDateFormat.getInstance(field.getFormat(), timeZone);
  }
  
  private static final class DateFormatFunction extends DateCast {
    private final FastDateFormat format;
    
    public DateFormatFunction(FastDateFormat format) {
      this.format = format;
    }
    @Override
    public FieldType getType() {
      return FieldType.STRING;
    }
    
    @Override
    public void addDate(int i, long value) throws IOException {
      // The value is in epoch milliseconds, which FastDateFormat formats as a date in the zone
      // fixed when the format was built.
      sink.addString(sinkId, format.format(value));
    }
  }

}
