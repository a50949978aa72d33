package com.bradato.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date formatting, parsing and duration helpers.
 */
public final class DateUtils {

    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /** The time zone of this process. */
    public static final TimeZone LOCAL = TimeZone.getDefault();

    /** The pattern of {@link #formatDate(Date, TimeZone)}. */
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS z";

    private DateUtils() {
    }

    /** @return the date as yyyy-MM-dd HH:mm:ss.SSS z in the given zone */
    public static String formatDate(Date date, TimeZone tz) {
        return formatDate(date, DEFAULT_PATTERN, tz);
    }

    /** @return the date formatted with a {@link SimpleDateFormat} pattern in the given zone */
    public static String formatDate(Date date, String pattern, TimeZone tz) {
        // A new SimpleDateFormat is made on each call because the class is not thread-safe, so it
        // must not be cached in a shared field.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(tz);
        return format.format(date);
    }

    /**
     * Parses the whole text with a {@link SimpleDateFormat} pattern in the given zone.
     *
     * @throws ParseException if the text does not match the pattern
     */
    public static Date parseDate(String text, String pattern, TimeZone tz) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(tz);
        // Not lenient, so a date like 2015-02-30 is rejected instead of rolled over.
        format.setLenient(false);
        java.text.ParsePosition pos = new java.text.ParsePosition(0);
        Date date = format.parse(text, pos);
        // parse(text, pos) stops at the first character that does not match; the index check
        // rejects trailing text such as "2015-06-30x". The offset is where parsing failed or where
        // the trailing text starts.
        if (date == null || pos.getIndex() != text.length()) {
            throw new ParseException("Unparseable date \"" + text + "\" for pattern " + pattern,
                    date == null ? pos.getErrorIndex() : pos.getIndex());
        }
        return date;
    }

    /**
     * Dates are returned as they are, numbers are milliseconds since the epoch, calendars give
     * their time and any other value is parsed from its text by {@link BradatoDateFormat}.
     *
     * @return the date, or null for null
     */
    public static Date toDate(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Date) {
            return (Date) value;
        } else if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        } else if (value instanceof Calendar) {
            return ((Calendar) value).getTime();
        }
        // Null was handled above, so only non-null values reach here; text is read in UTC.
        return BradatoDateFormat.parse(value);
    }

    /**
     * @return a duration in milliseconds as [Nd ]HH:mm:ss.SSS, e.g. 00:01:05.250 or
     *         2d 03:00:00.000; a negative duration gets a leading minus
     */
    public static String formatDuration(long millis) {
        String sign = millis < 0 ? "-" : "";
        long ms = Math.abs(millis);
        // Splits into day, hour, minute, second and millisecond, e.g. 90061250 -> 1d 01:01:01.250;
        // hours stay below 24.
        long days = ms / 86400000L;
        ms %= 86400000L;
        long hours = ms / 3600000L;
        ms %= 3600000L;
        long minutes = ms / 60000L;
        ms %= 60000L;
        long seconds = ms / 1000L;
        ms %= 1000L;
        String hms = String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, ms);
        return days > 0 ? sign + days + "d " + hms : sign + hms;
    }

    /** @return the time from start to stop, both in milliseconds, formatted as a duration */
    public static String timeDifference(long start, long stop) {
        return formatDuration(stop - start);
    }
}
