/*
 * Units of a date histogram, each tied to a Calendar field, that truncate a timestamp to the start
 * of its unit, step forward by whole units, read the unit's field value and give the formats for
 * bucket labels. All state lives in the caller's CalendarBuffer: YEAR, MONTH, WEEK and DAY work on
 * its Calendar, so set must run before increment, add or getField. HOUR, MINUTE, SECOND and
 * MILLISECOND instead do plain millisecond arithmetic on its time value, which set likewise
 * initializes.
 */
package com.bradato.lucene.search.facet.date;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public enum DateScale {
  YEAR(Calendar.YEAR) {
    @Override public DateFormat getDateFormat(Locale locale) {
      return new SimpleDateFormat("yyyy", locale);
    }
    
    // Clearing every field below the year lets the Calendar recompute the time from the year
    // alone, giving midnight on the first day of that year in the calendar's zone. HOUR,
    // HOUR_OF_DAY and AM_PM are all cleared because the Calendar can resolve the hour from either
    // HOUR_OF_DAY or HOUR with AM_PM.
    @Override public long set(CalendarBuffer b, long timestamp) {
      Calendar cal = b.cal;
      cal.setTimeInMillis(timestamp);
      cal.clear(Calendar.MILLISECOND);
      cal.clear(Calendar.SECOND);
      cal.clear(Calendar.MINUTE);
      cal.clear(Calendar.HOUR_OF_DAY);
      cal.clear(Calendar.HOUR);
      cal.clear(Calendar.AM_PM);
      cal.clear(Calendar.DAY_OF_MONTH);
      cal.clear(Calendar.DAY_OF_WEEK);
      cal.clear(Calendar.DAY_OF_WEEK_IN_MONTH);
      cal.clear(Calendar.DAY_OF_YEAR);
      cal.clear(Calendar.WEEK_OF_MONTH);
      cal.clear(Calendar.WEEK_OF_YEAR);
      cal.clear(Calendar.MONTH);
      return cal.getTimeInMillis();
    }
  },
  MONTH(Calendar.MONTH) {
    @Override public DateFormat getDateFormat(Locale locale) {
      return new SimpleDateFormat("MMMM yyyy", locale);
    }
    
    // Same as YEAR but keeps the month, giving midnight on its first day.
    @Override public long set(CalendarBuffer b, long timestamp) {
      Calendar cal = b.cal;
      cal.setTimeInMillis(timestamp);
      cal.clear(Calendar.MILLISECOND);
      cal.clear(Calendar.SECOND);
      cal.clear(Calendar.MINUTE);
      cal.clear(Calendar.HOUR_OF_DAY);
      cal.clear(Calendar.HOUR);
      cal.clear(Calendar.AM_PM);
      cal.clear(Calendar.DAY_OF_MONTH);
      cal.clear(Calendar.DAY_OF_WEEK);
      cal.clear(Calendar.DAY_OF_WEEK_IN_MONTH);
      cal.clear(Calendar.DAY_OF_YEAR);
      cal.clear(Calendar.WEEK_OF_MONTH);
      cal.clear(Calendar.WEEK_OF_YEAR);
      return cal.getTimeInMillis();
    }
  },
  WEEK(Calendar.WEEK_OF_YEAR) {
    // Clears the day fields but keeps the year, month and week fields, so the time is resolved
    // from the week rather than from a day.
    @Override public long set(CalendarBuffer b, long timestamp) {
      Calendar cal = b.cal;
      cal.setTimeInMillis(timestamp);
      cal.clear(Calendar.MILLISECOND);
      cal.clear(Calendar.SECOND);
      cal.clear(Calendar.MINUTE);
      cal.clear(Calendar.HOUR_OF_DAY);
      cal.clear(Calendar.HOUR);
      cal.clear(Calendar.AM_PM);
      cal.clear(Calendar.DAY_OF_MONTH);
      cal.clear(Calendar.DAY_OF_WEEK);
      cal.clear(Calendar.DAY_OF_WEEK_IN_MONTH);
      cal.clear(Calendar.DAY_OF_YEAR);
      return cal.getTimeInMillis();
    }
  },
  DAY(Calendar.DATE) {
    // Clears only the time-of-day fields, giving midnight of that day.
    @Override public long set(CalendarBuffer b, long timestamp) {
      Calendar cal = b.cal;
      cal.setTimeInMillis(timestamp);
      cal.clear(Calendar.MILLISECOND);
      cal.clear(Calendar.SECOND);
      cal.clear(Calendar.MINUTE);
      cal.clear(Calendar.HOUR_OF_DAY);
      cal.clear(Calendar.HOUR);
      cal.clear(Calendar.AM_PM);
      return cal.getTimeInMillis();
    }
  },
  HOUR(Calendar.HOUR_OF_DAY) {
    @Override public DateFormat getTimeFormat(Locale locale) {
      return DateFormat.getTimeInstance(DateFormat.SHORT, locale);
    }
    
    @Override public long set(CalendarBuffer b, long timestamp) {
      // Whole-hour truncation on epoch milliseconds, e.g. 5,400,000 becomes 3,600,000.
      b.time = (timestamp / 3600000) * 3600000;
      return b.time;
    }
    
    @Override public long increment(CalendarBuffer b) {
      b.time += 3600000;
      return b.time;
    }
    
    @Override public long add(CalendarBuffer b, int amount) {
      // The long literal stops amount * 3600000 overflowing int for large amounts.
      b.time += amount * 3600000L;
      return b.time;
    }
    
    @Override public int getField(CalendarBuffer b) {
      // Unlike the other millisecond scales, the hour is read through the Calendar so it reflects
      // the calendar's time zone.
      b.cal.setTimeInMillis(b.time);
      return b.cal.get(field);
    }
  },
  MINUTE(Calendar.MINUTE) {
    // With no time format, MINUTE labels are short times only.
    @Override public DateFormat getDateFormat(Locale locale) {
      return DateFormat.getTimeInstance(DateFormat.SHORT, locale);
    }
    
    @Override public long set(CalendarBuffer b, long timestamp) {
      b.time = (timestamp / 60000) * 60000;
      return b.time;
    }
    
    @Override public long increment(CalendarBuffer b) {
      b.time += 60000;
      return b.time;
    }
    
    @Override public long add(CalendarBuffer b, int amount) {
      b.time += amount * 60000L;
      return b.time;
    }
    
    @Override public int getField(CalendarBuffer b) {
      // E.g. 3,720,000 ms is minute 62, giving 2.
      return (int)((b.time / 60000) % 60);
    }
  },
  SECOND(Calendar.SECOND) {
    @Override public DateFormat getDateFormat(Locale locale) {
      return DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
    }
    
    @Override public long set(CalendarBuffer b, long timestamp) {
      b.time = (timestamp / 1000) * 1000;
      return b.time;
    }
    
    @Override public long increment(CalendarBuffer b) {
      b.time += 1000;
      return b.time;
    }
    
    @Override public long add(CalendarBuffer b, int amount) {
      b.time += amount * 1000L;
      return b.time;
    }
    
    @Override public int getField(CalendarBuffer b) {
      return (int)((b.time / 1000) % 60);
    }
  },
  MILLISECOND(Calendar.MILLISECOND) {
    @Override public DateFormat getTimeFormat(Locale locale) {
      return DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
    }
    
    @Override public long set(CalendarBuffer b, long timestamp) {
      b.time = timestamp;
      return b.time;
    }
    
    @Override public long increment(CalendarBuffer b) {
      b.time += 1;
      return b.time;
    }

    @Override public long add(CalendarBuffer b, int amount) {
      b.time += amount;
      return b.time;
    }
    
    @Override public int getField(CalendarBuffer b) {
      return (int)(b.time % 1000);
    }
  }
  ;

  /**
   * Calendar field constant used by the default increment, add and getField and by getMinimum and
   * getMaximum.
   */
  protected final int field;
  
  DateScale(int field) {
    this.field = field;
  }
  
  public abstract long set(CalendarBuffer b, long timestamp);

  /**
   * Default for Calendar-based scales: rolls the Calendar forward one unit.
   */
  public long increment(CalendarBuffer b) {
    b.cal.add(field, 1);
    return b.cal.getTimeInMillis();
  }

  public long add(CalendarBuffer b, int amount) {
    b.cal.add(field, amount);
    return b.cal.getTimeInMillis();
  }

  public int getField(CalendarBuffer b) {
    return b.cal.get(field);
  }

  /**
   * ModInterval.valueOf uses this with getMaximum to test whether a step divides the field's
   * range.
   */
  public final int getMinimum(Calendar cal) {
    return cal.getMinimum(field);
  }

  public final int getMaximum(Calendar cal) {
    return cal.getMaximum(field);
  }

  public DateFormat getDateFormat(Locale locale) {
    return DateFormat.getDateInstance(DateFormat.LONG, locale);
  }
  
  /**
   * Null means no time part in labels; HOUR and MILLISECOND override it.
   */
  public DateFormat getTimeFormat(Locale locale) {
    return null;
  }
  
}
