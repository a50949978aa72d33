package com.bradato.sdk.ingest;

import com.bradato.sdk.token.TokenList;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;

/**
 * One value of a document field: a string, number, date, boolean, content pointer or any other
 * object, optionally with a locale and the tokens it was split into.
 */
public class IngestFieldValue implements Serializable, Cloneable {

    private static final long serialVersionUID = -6446209316094232539L;

    private Object value;
    private Locale locale;
    private TokenList tokenList;

    public IngestFieldValue(Object value) {
        this(value, null);
    }

    public IngestFieldValue(Object value, Locale locale) {
        this.value = value;
        this.locale = locale;
    }

    /**
     * @return value itself when it is already a field value, otherwise a field value holding it
     */
    public static IngestFieldValue valueOf(Object value) {
        // Returns the same instance, so changing it changes every field that holds it.
        return value instanceof IngestFieldValue ? (IngestFieldValue) value : new IngestFieldValue(value);
    }

    public Object getValue() {
        return value;
    }

    /**
     * @return a copy that can take another value or locale; the value and tokens are shared
     */
    @Override
    public IngestFieldValue clone() {
        try {
            // Cannot fail since this class is Cloneable.
            return (IngestFieldValue) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * @return the locale of this value, or null when the field's or document's applies
     */
    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * @return the tokens of a value that was already tokenized, or null
     */
    public TokenList getTokenList() {
        return tokenList;
    }

    public void setTokenList(TokenList tokenList) {
        this.tokenList = tokenList;
    }

    /**
     * @return the value as text: dates as milliseconds are not converted; null stays null
     */
    public String stringValue() {
        return value == null ? null : value.toString();
    }

    public int intValue() {
        return number().intValue();
    }

    public double doubleValue() {
        return number().doubleValue();
    }

    /**
     * Numbers as they are, dates as milliseconds, booleans as 1 or 0, text parsed.
     *
     * @throws NumberFormatException when the value is not a number
     */
    private Number number() {
        if (value instanceof Number) {
            // Returned as is, so intValue truncates as Number.intValue does.
            return (Number) value;
        }
        if (value instanceof Date) {
            // Milliseconds as a Long.
            return ((Date) value).getTime();
        }
        if (value instanceof java.util.Calendar) {
            return ((java.util.Calendar) value).getTimeInMillis();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value == null) {
            throw new NumberFormatException("null value");
        }
        // Surrounding spaces are trimmed: " 12.5 " gives 12.5, and intValue 12. Text that is not a
        // decimal number throws NumberFormatException.
        return new BigDecimal(value.toString().trim());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IngestFieldValue)) {
            return false;
        }
        IngestFieldValue o = (IngestFieldValue) obj;
        // The token list is not compared, and hashCode leaves it out too.
        return (value == null ? o.value == null : value.equals(o.value))
                && (locale == null ? o.locale == null : locale.equals(o.locale));
    }

    @Override
    public int hashCode() {
        return (value == null ? 0 : value.hashCode()) * 31 + (locale == null ? 0 : locale.hashCode());
    }

    @Override
    public String toString() {
        return stringValue();
    }
}
