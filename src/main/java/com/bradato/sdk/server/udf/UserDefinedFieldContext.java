package com.bradato.sdk.server.udf;

import com.bradato.sdk.schema.Schema;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.lucene.util.BytesRef;

/**
 * What a user-defined field can know about the request it is evaluated for.
 */
public interface UserDefinedFieldContext {

    Schema getSchema();

    Locale getLocale();

    /**
     * The zone getCalendar's calendar uses.
     */
    TimeZone getTimeZone();

    /**
     * @return a calendar in the request's time zone
     */
    Calendar getCalendar();

    /**
     * @return the time of the request, in milliseconds since the epoch
     */
    long getNow();

    /**
     * @return the request's seed for random values
     */
    long getSeed();

    /**
     * @return the value of a parameter of the request, or null
     */
    Object getRequestParameter(String name);

    long getDistinctBufferSize();

    /**
     * @return the number of documents searched
     */
    long numDocs();

    /**
     * Counts the frequency of every term in the field; the overload below counts one term only.
     */
    long totalTermFreq(String field) throws IOException;

    /**
     * term is given as Lucene bytes, not as a String.
     */
    long totalTermFreq(String field, BytesRef term) throws IOException;
}
