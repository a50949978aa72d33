/*
 * Holds a cloned Calendar, so changes to it leave the caller's calendar untouched, plus a mutable
 * time.
 */
package com.bradato.lucene.search.facet.date;

import java.util.Calendar;

public final class CalendarBuffer {
    public final Calendar cal;
    public long time;

    public CalendarBuffer(final Calendar cal) {
        this.cal = (Calendar)cal.clone();
    }
}
