/*
 * Translates between time-resolution values, unit strings, java.util.concurrent.TimeUnit and
 * millisecond counts, and rounds millisecond values up to a resolution boundary. Unit strings are
 * lowercased and looked up in fixed alias sets that the static block fills once at class load;
 * parseTimeUnit checks them from the finest unit to the coarsest and returns the first match. The
 * min and max helpers order resolutions only by enum declaration order.
 */
package com.bradato.lucene.util;

import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.util.CalendarField;
import com.bradato.sdk.util.TimeResolution;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class TimeUnitUtils {

  /**
   * Alias sets are disjoint, so each accepted string maps to exactly one resolution; note that "m"
   * means minutes here.
   */
  private static final Set<String> MILLISECONDS_UNITS = new HashSet<>();
  private static final Set<String> SECONDS_UNITS = new HashSet<>();
  private static final Set<String> MINUTES_UNITS = new HashSet<>();
  private static final Set<String> HOURS_UNITS = new HashSet<>();
  private static final Set<String> DAYS_UNITS = new HashSet<>();

  static {
    MILLISECONDS_UNITS.add("ms");
    MILLISECONDS_UNITS.add("millisec");
    MILLISECONDS_UNITS.add("millisecond");
    MILLISECONDS_UNITS.add("milliseconds");

    SECONDS_UNITS.add("s");
    SECONDS_UNITS.add("sec");
    SECONDS_UNITS.add("second");
    SECONDS_UNITS.add("seconds");

    MINUTES_UNITS.add("m");
    MINUTES_UNITS.add("min");
    MINUTES_UNITS.add("minute");
    MINUTES_UNITS.add("minutes");

    HOURS_UNITS.add("h");
    HOURS_UNITS.add("hr");
    HOURS_UNITS.add("hour");
    HOURS_UNITS.add("hours");

    DAYS_UNITS.add("d");
    DAYS_UNITS.add("day");
    DAYS_UNITS.add("days");
  }

  private TimeUnitUtils() {
  }

  /**
   * Any calendar field other than the four listed falls through to DAYS, so coarser fields also
   * resolve to a day resolution.
   */
  public static TimeResolution getResolution(final CalendarField field) {
    switch (field) {
      case MILLISECOND:
        return TimeResolution.MILLISECONDS;
      case SECOND:
        return TimeResolution.SECONDS;
      case MINUTE:
        return TimeResolution.MINUTES;
      case HOUR:
        return TimeResolution.HOURS;
    }
    return TimeResolution.DAYS;
  }

  /**
   * Compares declaration ordinals, so the lower-ordinal value wins; on a tie b is returned, which
   * is the same constant.
   */
  public static TimeResolution min(final TimeResolution a, final TimeResolution b) {
    if (a.ordinal() < b.ordinal()) {
      return a;
    }
    return b;
  }

  public static TimeResolution max(final TimeResolution a, final TimeResolution b) {
    if (a.ordinal() < b.ordinal()) {
      return b;
    }
    return a;
  }

  /**
   * The property value, or the default when the field has none, goes through the same parsing and
   * error rules as parseTimeUnit.
   */
  public static TimeResolution getTimeUnit(final SchemaField field, final String property, final String defaultValue) {
    return parseTimeUnit(field.getProperty(property, defaultValue));
  }

  public static TimeResolution parseTimeUnit(String value) {
    if (value == null) {
      throw new IllegalArgumentException("Cannot parse TimeResolution <null>");
    }

    // Lowercasing makes matching case-insensitive, e.g. "MS" and "Ms" both resolve to
    // milliseconds.
    value = value.toLowerCase();
    if (MILLISECONDS_UNITS.contains(value)) {
      return TimeResolution.MILLISECONDS;
    }
    if (SECONDS_UNITS.contains(value)) {
      return TimeResolution.SECONDS;
    }
    if (MINUTES_UNITS.contains(value)) {
      return TimeResolution.MINUTES;
    }
    if (HOURS_UNITS.contains(value)) {
      return TimeResolution.HOURS;
    }
    if (DAYS_UNITS.contains(value)) {
      return TimeResolution.DAYS;
    }

    // The message shows the lowercased form of the rejected input.
    throw new IllegalArgumentException(String.format("Cannot parse TimeResolution '%s'", value));
  }

  public static TimeUnit toTimeUnit(final TimeResolution value) {
    switch (value) {
      case MILLISECONDS:
        return TimeUnit.MILLISECONDS;
      case SECONDS:
        return TimeUnit.SECONDS;
      case MINUTES:
        return TimeUnit.MINUTES;
      case HOURS:
        return TimeUnit.HOURS;
      case DAYS:
        return TimeUnit.DAYS;
      default:
        break;
    }

    throw new IllegalArgumentException(String.format("Cannot represent resolution as TimeUnit '%s'", value));
  }

  /**
   * Returns the measure in milliseconds
   *
   * @param units The unit of the value.
   * @param value The number of units.
   * @return The number of milliseconds of the given number of units
   */
  public static long toMillis(final TimeResolution units, final long value) {
    // Each case multiplies out the unit's length, e.g. DAYS turns 2 into 2 * 86,400,000 =
    // 172,800,000.
    switch (units) {
      case MILLISECONDS:
        return value;
      case SECONDS:
        return value * 1000;
      case MINUTES:
        return value * 1000 * 60;
      case HOURS:
        return value * 1000 * 60 * 60;
      case DAYS:
        return value * 1000 * 60 * 60 * 24;
      default:
        break;
    }

    throw new IllegalArgumentException(String.format("Overflow error: will not convert %s to milliseconds", units));
  }

  public static long round(final TimeResolution units, final long value) {
    // r is the length of one unit in milliseconds; a value already on a multiple of r is returned
    // as is, otherwise it moves up to the next multiple. For HOURS, r = 3,600,000: 5,000,000
    // truncates to 3,600,000, leaves a remainder, and becomes 7,200,000.
    final long r = toMillis(units, 1);
    final long result = value / r * r;
    return (value % r) == 0 ? result : result + r;
  }
}
