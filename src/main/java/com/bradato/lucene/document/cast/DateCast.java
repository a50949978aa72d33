/*
 * Converts incoming values to dates in epoch milliseconds, truncated to a whole number of
 * resolution units before they reach the sink. Numbers are read as counts of those units and
 * strings are parsed as UTC dates. Every path ends in addDate, so the truncation is applied in one
 * place.
 */
package com.bradato.lucene.document.cast;

import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.util.TimeResolution;
import com.bradato.util.BradatoDateFormat;
import com.bradato.util.DateUtils;

import java.io.IOException;

public class DateCast extends UnaryFunction {

  private final TimeResolution resolution;
  /**
   * Milliseconds per resolution unit, e.g. 1000 for seconds. The no-argument constructor uses
   * milliseconds, so the factor is 1 and no truncation occurs.
   */
  private final long factor;
  
  public DateCast() {
    this(TimeResolution.MILLISECONDS);
  }
  
  public DateCast(TimeResolution resolution) {
    this.resolution = resolution;
    this.factor = resolution.toMillis(1);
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
    // Integer division followed by multiplication drops the sub-unit part: at seconds resolution
    // 1234567 becomes 1234000.
    sink.addDate(sinkId, value/factor*factor);
  }
  
  @Override
  public void addLong(int i, long value) throws IOException {
    // The number counts resolution units, so it is scaled to milliseconds first: 5 at seconds
    // resolution becomes 5000.
    addDate(sinkId, value * factor);
  }
  
  @Override
  public void addInteger(int i, int value) throws IOException {
    addLong(i, value);
  }
  
  @Override
  public void addFloat(int i, float value) throws IOException {
    // The fraction is dropped before scaling, so 2.9 at seconds resolution becomes 2000 ms.
    addLong(i, (long) value);
  }
  
  @Override
  public void addDouble(int i, double value) throws IOException {
    addLong(i, (long) value);
  }

  @Override
  public void addString(int i, CharSequence value) throws IOException {
    try {
      // Text that the parser rejects with a runtime exception is skipped and emits nothing.
      addDate(i, BradatoDateFormat.parseMillis(value, DateUtils.UTC));
    } catch (RuntimeException e) {
      // ignore.
    }
  }

}
