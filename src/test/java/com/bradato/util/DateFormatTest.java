/*
 * Checks the canonical date text and the date parser: formatting writes UTC and shows milliseconds
 * only when they are not zero, and parsing accepts a space or 'T' between date and time, offsets
 * with or without a colon, optional seconds and partial dates. Text without a zone is read in a
 * zone passed in, impossible values throw IllegalArgumentException, DateUtils.parseDate throws
 * ParseException for trailing text, and durations print as hours, minutes, seconds and
 * milliseconds with a day count when needed.
 */
package com.bradato.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class DateFormatTest {

    @Test
    public void canonicalTextRoundTrips() {
        Date d = new Date(1435665600250L);
        assertEquals("2015-06-30T12:00:00.250Z", BradatoDateFormat.format(d));
        assertEquals(d, BradatoDateFormat.parse(BradatoDateFormat.format(d)));
        // With zero milliseconds the fraction is left out entirely.
        assertEquals("2015-06-30T12:00:00Z", BradatoDateFormat.format(new Date(1435665600000L)));
    }

    @Test
    public void parsesTheUsualForms() {
        long noon = 1435665600000L;
        assertEquals(noon, BradatoDateFormat.parse("2015-06-30T12:00:00Z").getTime());
        // 14:00 at +02:00 is 12:00 UTC, the same instant as the first form.
        assertEquals(noon, BradatoDateFormat.parse("2015-06-30 14:00:00+02:00").getTime());
        // 07:00 at -0500 plus five hours is 12:00 UTC; seconds are optional and the offset may
        // lack a colon.
        assertEquals(noon, BradatoDateFormat.parse("2015-06-30T07:00-0500").getTime());
        // A date alone reads as midnight UTC, twelve hours before the noon instant.
        assertEquals(noon - 12 * 3600000L, BradatoDateFormat.parse("2015-06-30").getTime());
        // Year and month alone read as the start of the month.
        assertEquals(1433116800000L, BradatoDateFormat.parse("2015-06").getTime());
        // text without a zone is read in the zone given
        assertEquals(noon, BradatoDateFormat.parseMillis("2015-06-30T14:00:00", TimeZone.getTimeZone("GMT+2")));
        // Only three fraction digits count, so ".1234" adds 123 ms.
        assertEquals(noon + 123, BradatoDateFormat.parseMillis("2015-06-30T12:00:00.1234Z", DateUtils.UTC));
    }

    @Test
    public void refusesWhatIsNoDate() {
        // Month 13, day 30 of the second month and hour 25 are refused rather than rolled over
        // into the next month or day, and empty text is refused too.
        for (String bad : new String[] { "yesterday", "2015-13-01", "2015-02-30", "2015-06-30T25:00:00Z", "" }) {
            try {
                BradatoDateFormat.parse(bad);
                fail("parsed " + bad);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void parseDateIsStrict() throws ParseException {
        assertEquals(1435665600000L, DateUtils.parseDate("2015-06-30T12:00:00", "yyyy-MM-dd'T'HH:mm:ss", DateUtils.UTC).getTime());
        try {
            // The pattern matches a prefix of this text, yet the leftover words make the whole
            // parse fail.
            DateUtils.parseDate("2015-06-30T12:00:00 trailing", "yyyy-MM-dd'T'HH:mm:ss", DateUtils.UTC);
            fail("trailing text accepted");
        } catch (ParseException expected) {
            // refused
        }
    }

    @Test
    public void durations() {
        // 65250 ms is 1 minute, 5 seconds and 250 ms.
        assertEquals("00:01:05.250", DateUtils.formatDuration(65250));
        // A day count is put in front once the duration reaches a full day.
        assertEquals("2d 03:00:00.000", DateUtils.formatDuration(2 * 86400000L + 3 * 3600000L));
        // 1000 minus 2000 gives -1000 ms, printed with a leading minus.
        assertEquals("-00:00:01.000", DateUtils.timeDifference(2000, 1000));
    }
}
