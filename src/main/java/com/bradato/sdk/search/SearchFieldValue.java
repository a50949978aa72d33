package com.bradato.sdk.search;

import com.bradato.util.BradatoDateFormat;

import java.io.Serializable;
import java.util.Date;

/**
 * One value of a result field: a string, number, boolean, date, point or shape.
 */
public class SearchFieldValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object value;

    public SearchFieldValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /** The value as text; dates in the platform's date format. */
    public String stringValue() {
        if (value instanceof Date) {
            // Dates use the platform format, not Date.toString().
            return BradatoDateFormat.format((Date) value);
        }
        return value != null ? value.toString() : null;
    }

    /**
     * The value as an integer: numbers are narrowed, text is parsed.
     *
     * @throws NumberFormatException if the value is text that is not a number
     */
    public int intValue() {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // Narrowing wraps and truncates: 3000000000L gives -1294967296, 2.9 gives 2. Surrounding
        // spaces are trimmed before parsing. A null value fails here.
        return Integer.parseInt(stringValue().trim());
    }

    @Override
    public String toString() {
        return stringValue();
    }
}
