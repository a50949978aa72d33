package com.bradato.sdk.util;

import java.util.Calendar;

/**
 * A part of a date that can be extracted from or added to a calendar.
 */
public enum CalendarField {
  YEAR(Calendar.YEAR, 1),
  /**
   * Uses the month field with a multiple of 3, so add(calendar, 2) adds 6 months.
   */
  QUARTER(Calendar.MONTH, 3),
  MONTH(Calendar.MONTH, 1),
  WEEK(Calendar.WEEK_OF_YEAR, 1),
  DAYOFYEAR(Calendar.DAY_OF_YEAR, 1),
  DAYOFMONTH(Calendar.DAY_OF_MONTH, 1),
  DAYOFWEEK(Calendar.DAY_OF_WEEK, 1),
  HOUR(Calendar.HOUR_OF_DAY, 1),
  MINUTE(Calendar.MINUTE, 1),
  SECOND(Calendar.SECOND, 1),
  MILLISECOND(Calendar.MILLISECOND, 1);

  private final int field;
  private final int multiple;

  private CalendarField(int field, int multiple) {
    this.field = field;
    this.multiple = multiple;
  }

  /**
   * Adds the amount of this unit to the calendar; a quarter adds three months.
   */
  public void add(Calendar calendar, int amount) {
    calendar.add(field, amount * multiple);
  }

  /**
   * Returns this part of the calendar's date. Months and quarters count from 1, days of the week
   * follow {@link Calendar#DAY_OF_WEEK} (1 is Sunday).
   */
  public int get(Calendar calendar) {
    switch (this) {
      case QUARTER:
        // Calendar months count from 0: August is 7, 7 / 3 = 2, giving quarter 3.
        return calendar.get(Calendar.MONTH) / 3 + 1;
      case MONTH:
        return calendar.get(Calendar.MONTH) + 1;
      default:
        return calendar.get(field);
    }
  }
}
