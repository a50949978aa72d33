package com.bradato.platform.engine.util;

import com.bradato.sdk.token.Token;
import com.bradato.util.BradatoDateFormat;

import java.util.Date;

/**
 * Different ways to hash field values.
 */
public enum HashType {

    /** Hashes the values according to the string fields in the token */
    STRING {
        @Override
        public int hashCode(Token value) {
            // A null token hashes to 0, the same as a null value in every hash type.
            return value == null ? 0 : value.hashCode();
        }
        @Override
        public int hashCode(Object value) {
            if (value == null) {
                return 0;
            }
            if (value instanceof String) {
                return value.hashCode();
            } else if (value instanceof Date) {
                // Dates are hashed through their formatted text, so a Date and its formatted
                // string give the same hash.
                return BradatoDateFormat.format((Date) value).hashCode();
            }
            return value.toString().hashCode();
        }
    },

    /** Hashes the values assuming the field values are 32-bit integers */
    INTEGER {
         @Override
        public int hashCode(Token value) {
            // Uses the lenient parser, so text that is not a number or date hashes to 0.
            return value == null ? 0 : parseInt(value.toString());
        }
        @Override
        public int hashCode(Object value) {
            if (value == null) {
                return 0;
            }
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            if (value instanceof String) {
                return parseInt((String) value);
            }
            if (value instanceof Date) {
                // The millisecond time is cut down to its low 32 bits, so this can differ from
                // LONG's hash of the same date.
                return (int) ((Date) value).getTime();
            }
            // Any other kind of object hashes to 0.
            return 0;
        }
    },

    /** Hashes the values assuming the field values are 64-bit integers */
    LONG {
        @Override
        public int hashCode(Token value) {
            return value == null ? 0 : hashCode(parseLong(value.toString()));
        }
        @Override
        public int hashCode(Object value) {
            if (value == null) {
                return 0;
            }
            if (value instanceof Number) {
                return hashCode(((Number) value).longValue());
            }
            if (value instanceof String) {
                return hashCode(parseLong((String) value));
            }
            if (value instanceof Date) {
                return hashCode(((Date) value).getTime());
            }
            return 0;
        }
    };

    /**
     * Return the hash code for the value in the given token.
     *
     * @param value the token containing the value for which to compute the hash
     * @return the hash code
     */
    public abstract int hashCode(Token value);

    /**
     * Return the hash code for the value.
     *
     * @param value the value for which to compute the hash
     * @return the hash code
     */
    public abstract int hashCode(Object value);

    /**
     * A little hash/swizzle function to spread values out between
     * {@link Integer#MIN_VALUE} and {@link Integer#MAX_VALUE}.
     *
     * @param value the long to hash
     * @return the int result
     */
    public static int hashCode(long value) {
        // Folds the high word into the low word. For example, 1L<<32 gives 1, and so does 1.
        return (int) (value ^ (value >>> 32));
    }

    /**
     * Return the hash code for the float
     *
     * @param value the float for which to compute the hash
     * @return the hash code
     */
    public static int hashCode(float value) {
        return Float.floatToIntBits(value);
    }

    /**
     * Return the hash code for the double
     *
     * @param value the double for which to compute the hash
     * @return the hash code
     */
    public static int hashCode(double value) {
        return hashCode(Double.doubleToLongBits(value));
    }

    /**
     * Parse an integer from the string by being robust against different formats.
     *
     * @param value the value to parse
     * @return the int
     */
    public static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            try {
                // The double fallback accepts forms like "3.7" or "1e3" and truncates them toward
                // zero, giving 3 and 1000.
                return (int) Double.parseDouble(value);
            } catch (NumberFormatException e1) {
                // A value that is neither a number nor a date parses to 0, and the date's
                // milliseconds are truncated to int.
                return (int) parseDate(value);
            }
        }
    }

    /**
     * Parse an long from the string by being robust against different formats.
     *
     * @param value the value to parse
     * @return the long
     */
    public static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(value);
            } catch (NumberFormatException e1) {
                return parseDate(value);
            }
        }
    }

    /**
     * Parse a double from the string by being robust against different formats.
     *
     * @param value the value to parse
     * @return the double
     */
    public static double parseDouble(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return parseDate(value);
        }
    }

    /**
     * Parse a date from the string by being robust against different formats.
     *
     * @param value the value to parse
     * @return the date represented as a long
     */
    public static long parseDate(String value) {
        try {
            return BradatoDateFormat.parse(value).getTime();
        } catch (IllegalArgumentException e) {
            // Unparsable text becomes 0, so it cannot be told apart from the epoch or a real zero.
            return 0;
        }
    }

    /**
     * Given a hash of any value, mod the value so that a positive value
     * between 0 and the size-1 is returned.
     *
     * @param hash the hash to modulate
     * @param size the number of values available in the hash type
     * @return a positive hash
     */
    public static int hash(int hash, int size) {
        if (hash < 0) {
            // MIN_VALUE cannot be negated, so it is shifted by one first. For example, with size
            // 10, MIN_VALUE gives 7 and -13 gives 3.
            return hash == Integer.MIN_VALUE ? (-(hash + 1) % size) : (-hash % size);
        }
        return (hash % size);
    }

    /**
     * Returns the correct enum value for the string passed in.  If
     * the <code>external</code> doesn't match anything, the default
     * of <code>STRING</code> is returned.
     * @param external the string value for the hash type
     * @return the enum that corresponds to a string value
     */
    public static HashType fromExternal(String external) {
        if (external == null) {
            return STRING;
        }
        // Matching ignores case. Unknown names and null fall back to STRING instead of failing.
        final String type = external.toLowerCase();
        if (type.equals("int") || type.equals("integer")) {
            return INTEGER;
        } else if (type.equals("long")) {
            return LONG;
        } else if (type.equals("str") || type.equals("string")) {
            return STRING;
        } else {
            return STRING;
        }
    }
}
