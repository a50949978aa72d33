package com.bradato.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The platform's date text: ISO 8601 in UTC, e.g. 2015-06-30T12:00:00Z, or
 * 2015-06-30T12:00:00.250Z when the milliseconds are not zero. Parsing accepts the forms people
 * write: a date alone (2015-06-30), a year and month (2015-06) or a year (2015), a 'T' or a space
 * before the time, minutes with or without seconds, a fraction of a second, and a zone of Z,
 * +hh:mm, +hhmm or +hh; text without a zone is read in the zone given (UTC unless told).
 */
public final class BradatoDateFormat {

    /**
     * Groups are read by number: 1 year, 2 month, 3 day, 4 hour, 5 minute, 6 second, 7 fraction, 8
     * zone. A new capturing group shifts these numbers. Each part is only allowed after the one
     * before it, and a zone may follow even a bare year.
     */
    private static final Pattern DATE = Pattern.compile(
            "(\\d{4})(?:-(\\d{1,2})(?:-(\\d{1,2})"
            + "(?:[T ](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d{1,9}))?)?)?)?)?"
            + "\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    private BradatoDateFormat() {
    }

    /** @return the date in the platform's canonical text */
    public static String format(Date date) {
        // Always formats in UTC, whatever the process zone is, so the trailing 'Z' is true.
        Calendar cal = new GregorianCalendar(DateUtils.UTC);
        cal.setTime(date);
        StringBuilder sb = new StringBuilder(24);
        pad(sb, cal.get(Calendar.YEAR), 4).append('-');
        pad(sb, cal.get(Calendar.MONTH) + 1, 2).append('-');
        pad(sb, cal.get(Calendar.DAY_OF_MONTH), 2).append('T');
        pad(sb, cal.get(Calendar.HOUR_OF_DAY), 2).append(':');
        pad(sb, cal.get(Calendar.MINUTE), 2).append(':');
        pad(sb, cal.get(Calendar.SECOND), 2);
        int ms = cal.get(Calendar.MILLISECOND);
        // Whole seconds give 12:00:00Z; 250 ms gives 12:00:00.250Z.
        if (ms != 0) {
            pad(sb.append('.'), ms, 3);
        }
        return sb.append('Z').toString();
    }

    /**
     * Pads with leading zeros up to the width; a longer value is kept whole, e.g. a year of 12345.
     */
    private static StringBuilder pad(StringBuilder sb, int value, int width) {
        String s = Integer.toString(value);
        for (int i = s.length(); i < width; i++) {
            sb.append('0');
        }
        return sb.append(s);
    }

    /**
     * Dates are returned as they are, numbers are milliseconds since the epoch and text is parsed
     * in UTC.
     *
     * @throws IllegalArgumentException if the value is null or not a date
     */
    public static Date parse(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value == null) {
            throw new IllegalArgumentException("null is not a date");
        }
        return new Date(parseMillis(value.toString(), DateUtils.UTC));
    }

    /**
     * @param tz the zone of a text that names none
     * @return the milliseconds since the epoch of the date text
     * @throws IllegalArgumentException if the text is not a date
     */
    public static long parseMillis(CharSequence value, TimeZone tz) {
        if (value == null) {
            throw new IllegalArgumentException("null is not a date");
        }
        String text = value.toString().trim();
        Matcher m = DATE.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("Invalid date: " + text);
        }
        TimeZone zone = tz;
        String z = m.group(8);
        if (z != null) {
            // Turns "GMT" plus a normalized offset into a custom zone ID, e.g. "+0530" ->
            // GMT+05:30 and "+05" -> GMT+05:00.
            zone = z.equals("Z") ? DateUtils.UTC : TimeZone.getTimeZone("GMT" + normalizeOffset(z));
        }
        Calendar cal = new GregorianCalendar(zone);
        // Clearing zeroes the fields that are not set, such as milliseconds when there is no
        // fraction, so they do not keep the current time.
        cal.clear();
        // Not lenient, so a date like 2015-02-30 or an hour of 25 is rejected when the time is
        // computed below instead of rolling over.
        cal.setLenient(false);
        cal.set(Calendar.YEAR, Integer.parseInt(m.group(1)));
        cal.set(Calendar.MONTH, number(m.group(2), 1) - 1);
        cal.set(Calendar.DAY_OF_MONTH, number(m.group(3), 1));
        cal.set(Calendar.HOUR_OF_DAY, number(m.group(4), 0));
        cal.set(Calendar.MINUTE, number(m.group(5), 0));
        cal.set(Calendar.SECOND, number(m.group(6), 0));
        String fraction = m.group(7);
        if (fraction != null) {
            // Scales the fraction to milliseconds by padding or cutting to three digits, e.g. "25"
            // -> 250, "5" -> 500, "123456" -> 123. Extra digits are dropped, not rounded.
            String millis = (fraction + "00").substring(0, 3);
            cal.set(Calendar.MILLISECOND, Integer.parseInt(millis));
        }
        // In non-lenient mode an out-of-range field throws here; rethrowing keeps the same
        // exception type and adds the text.
        try {
            return cal.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid date: " + text, e);
        }
    }

    private static int number(String group, int defaultValue) {
        return group == null ? defaultValue : Integer.parseInt(group);
    }

    /** @return an offset as +hh:mm */
    private static String normalizeOffset(String z) {
        String digits = z.substring(1).replace(":", "");
        String hh = digits.substring(0, 2);
        String mm = digits.length() > 2 ? digits.substring(2) : "00";
        return z.charAt(0) + hh + ":" + mm;
    }
}
