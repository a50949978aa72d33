package com.bradato.sdk.util;

/**
 * The unit a date value is kept in, declared from the finest to the coarsest.
 */
public enum TimeResolution {
  MILLISECONDS(1L),
  SECONDS(1000L),
  MINUTES(60L * 1000L),
  HOURS(60L * 60L * 1000L),
  DAYS(24L * 60L * 60L * 1000L);

  private final long millis;

  private TimeResolution(long millis) {
    this.millis = millis;
  }

  /**
   * Returns the number of milliseconds in the given number of units, e.g. SECONDS.toMillis(2) is 2000.
   */
  public long toMillis(long value) {
    // Plain long multiplication, e.g. DAYS.toMillis(2) is 172800000; a value above Long.MAX_VALUE
    // / millis wraps around.
    return value * millis;
  }
}
