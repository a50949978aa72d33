/*
 * Scores each date by how close it is to a center time, as (|date - center| + 1) raised to minus
 * the decay, with both times counted in whole units of the resolution. Powers are precomputed in
 * tables indexed by seconds, minutes, hours and days, with coarser steps for larger gaps. When a
 * document supplies no date before flush, flush emits the score of the default date instead.
 */
package com.bradato.lucene.document.date;

import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.UnarySinkArgument;
import com.bradato.lucene.document.cache.BooleanField;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

final class FreshnessBoost extends UnarySinkArgument {
  private final double defaultScore;
  private final long center;
  private final double inverseDecay;
  private final long resolution;
  private boolean noValue = true;
  
  /**
   * The tables treat deltas as seconds, matching the one-second resolution that FreshnessFactory
   * passes. Index 0 is never read, since delta is at least 1 and larger deltas land on higher
   * rows.
   */
  private final double[] seconds = new double[60*60];
  private final double[] minutes = new double[24*60*1];
  private final double[] hours = new double[24*60*1];
  private final double[] days = new double[10*365];    
  
  public FreshnessBoost(FieldArgument argument, double decay, long center, long defaultValue, long resolution) {
    super(argument);
    this.inverseDecay =-decay;
    this.center = center/resolution;
    this.resolution = resolution;

    long ct = center / resolution;
    long dt = defaultValue / resolution;
    if (dt < ct) {
      this.defaultScore = Math.pow(ct-dt+1, inverseDecay);
    } else {
      this.defaultScore = Math.pow(dt-ct+1, inverseDecay);
    }
    
    for (int i=0; i<seconds.length; i++) {
      seconds[i] = Math.pow(i, inverseDecay);
    }
    for (int i=0; i<minutes.length; i++) {
      minutes[i] = Math.pow(i*60, inverseDecay);
    }
    for (int i=0; i<hours.length; i++) {
      hours[i] = Math.pow(i*3600, inverseDecay);
    }
    for (int i=0; i<days.length; i++) {
      days[i] = Math.pow(i*86400, inverseDecay);
    }
  }

  @Override
  public FieldType getType() {
    return FieldType.DOUBLE;
  }
  
  @Override
  public void addDate(int i, long value) throws IOException {
    value = value / resolution;
    // Beyond an hour, deltas are rounded down to the table step. For example, with decay 1 a
    // 5000-second delta reads minutes[83], which is 4980^-1. Beyond ten years the power is
    // computed directly.
    long delta = value < center ? center-value+1 : value - center+1;
    if (delta < 60*60) { // one hour
      sink.addDouble(sinkId, seconds[(int) delta]);
    } else if (delta < 60*60*24) { // 24 hours
      sink.addDouble(sinkId, minutes[(int)(delta/60)]);
    } else if (delta < 60*60*24*60L) { // 60 days
      sink.addDouble(sinkId, hours[(int)(delta/3600)]);
    } else if (delta < 60*60*24*365*10L) { // 10 years
      sink.addDouble(sinkId, days[(int)(delta/86400)]);
    } else {
      sink.addDouble(sinkId, Math.pow(delta, inverseDecay));
    }
    noValue = false;    
  }

  @Override
  public void flush() throws IOException {
    if (noValue) {
      sink.addDouble(sinkId, defaultScore);
    } else {
      noValue = true;
    }
  }

  @Override
  protected void saveFunctionState(DataOutput output) throws IOException {
    BooleanField.writeBoolean(output, noValue);
  }

  @Override
  protected void addFunctionState(DataInput input) throws IOException {
    // The merged state stays empty only when both the saved state and the current state saw no
    // date.
    noValue = BooleanField.readBoolean(input) && noValue;
  }

  @Override
  protected void resetState() {
    noValue = true;
  }
}
