package com.bradato.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Null-safe object helpers, value parsing and collection builders.
 */
public final class ObjectUtils {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ObjectUtils() {
    }

    /** @return true if both are null or equal */
    public static boolean equals(Object a, Object b) {
        // The same instance, or both null, is true without calling equals. Otherwise a's equals
        // decides, so a null a never throws.
        return a == b || (a != null && a.equals(b));
    }

    /** @return the object's hash code, 0 for null */
    public static int hashCode(Object o) {
        return o == null ? 0 : o.hashCode();
    }

    /** @return a hash code that combines a running hash with the hash of one more object */
    public static int hashCode(int hash, Object o) {
        // Null adds 0. For example, hashCode(1, "a") is 31 * 1 + 97 = 128. Larger values wrap
        // around silently in int arithmetic.
        return 31 * hash + hashCode(o);
    }

    /** Compares two values; null sorts before any other value. */
    @java.lang.SuppressWarnings({ "unchecked", "rawtypes" })
    public static int compareTo(Comparable a, Comparable b) {
        // The same instance, or both null, gives 0 without calling compareTo.
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        // Mismatched types make compareTo throw ClassCastException, because the unchecked call
        // accepts any two Comparables.
        return a.compareTo(b);
    }

    /** @return the value, or the default when the value is null */
    public static <T> T getDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * @return the throwable itself or the first of its causes that is an instance of the given
     *         class, or null if there is none
     */
    public static <T extends Throwable> T getCause(Throwable t, Class<T> cls) {
        // The throwable itself is tested before any of its causes, so getCause(e, e.getClass())
        // returns e.
        Throwable cur = t;
        while (cur != null) {
            if (cls.isInstance(cur)) {
                return cls.cast(cur);
            }
            // Stops at a throwable that names itself as its cause, which would otherwise loop
            // forever.
            if (cur.getCause() == cur) {
                break;
            }
            cur = cur.getCause();
        }
        return null;
    }

    /** @return a new modifiable list holding the given items */
    @SafeVarargs
    public static <T> List<T> newList(T... items) {
        // Copied into an ArrayList because Arrays.asList gives a fixed-size list that cannot grow
        // or shrink.
        return new ArrayList<T>(Arrays.asList(items));
    }

    /**
     * @param keysAndValues a key, then its value, then the next key ...
     * @return a new modifiable map in the order given
     */
    @java.lang.SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> newMap(Object... keysAndValues) {
        // An odd count fails before anything is put, rather than dropping the last key.
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("newMap needs pairs of keys and values, got " + keysAndValues.length + " objects");
        }
        Map<K, V> map = new LinkedHashMap<K, V>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // The casts are unchecked, so a wrong key or value type only fails where it is read. A
            // repeated key replaces the earlier value but keeps its first position.
            map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Parses a boolean: true/yes/on/t/y/1 and false/no/off/f/n/0, in any case.
     *
     * @return the value, or null when the value is null or not recognised
     */
    public static Boolean parseBoolean(Object value) {
        if (value == null) {
            return null;
        }
        // A Boolean comes back unchanged. Anything else goes through its toString, so an empty or
        // blank string gives null.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Locale.ROOT keeps the lower-casing independent of the default locale, so "YES" matches
        // everywhere. Trimming makes " on " count.
        String s = value.toString().trim().toLowerCase(Locale.ROOT);
        if (s.equals("true") || s.equals("yes") || s.equals("on") || s.equals("t") || s.equals("y") || s.equals("1")) {
            return Boolean.TRUE;
        }
        if (s.equals("false") || s.equals("no") || s.equals("off") || s.equals("f") || s.equals("n") || s.equals("0")) {
            return Boolean.FALSE;
        }
        return null;
    }

    /** @return the parsed boolean, or the default when the value is null or not recognised */
    public static boolean toBooleanValue(Object value, boolean defaultValue) {
        Boolean b = parseBoolean(value);
        return b != null ? b.booleanValue() : defaultValue;
    }

    /** @return the parsed integer, or the default when the value is null, blank or not a number */
    public static int toIntValue(Object value, int defaultValue) {
        if (value instanceof Number) {
            // Numbers are narrowed, not parsed: a Double 3.9 gives 3.
            return ((Number) value).intValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return defaultValue;
        }
        try {
            // Only whole decimal numbers parse: "+5" gives 5, while "3.5" and values outside the
            // int range give the default.
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Numbers give their int value, dates their time in milliseconds and text is parsed.
     *
     * @throws NumberFormatException when the text is not a number
     */
    public static int parseInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Date) {
            return (int) ((Date) value).getTime();
        }
        // Text is trimmed before parsing. Null throws NumberFormatException from text.
        return Integer.parseInt(text(value));
    }

    /**
     * Numbers give their long value, dates their time in milliseconds, and trimmed text is parsed.
     * Null or non-numeric text throws NumberFormatException.
     */
    public static long parseLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return Long.parseLong(text(value));
    }

    /**
     * Same rules as parseLong, converted to float.
     */
    public static float parseFloat(Object value) {
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return Float.parseFloat(text(value));
    }

    /**
     * Same rules as parseLong, converted to double.
     */
    public static double parseDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return Double.parseDouble(text(value));
    }

    /**
     * Null is reported as NumberFormatException rather than NullPointerException, so callers of
     * the parse methods catch a single type.
     */
    private static String text(Object value) {
        if (value == null) {
            throw new NumberFormatException("null");
        }
        return value.toString().trim();
    }

    /*
     * Binary searches over the sorted slots low..high (both inclusive). With a matchOffset of 0
     * the result is the first slot whose term is >= key; with a positive matchOffset it is the
     * first slot whose term is > key. The result is high + 1 when every term is smaller.
     */

    public static int binarySearch(int[] a, int key, int low, int high, int matchOffset) {
        // hi is exclusive, so the result lies in low..high + 1. Example: with a = {1, 3, 3, 5},
        // low 0 and high 3, key 3 gives 1 with matchOffset 0 and 3 with matchOffset 1, and key 6
        // gives 4.
        int lo = low;
        int hi = high + 1;
        while (lo < hi) {
            // The unsigned shift halves the sum correctly even if lo + hi overflows int.
            int mid = (lo + hi) >>> 1;
            // Only a positive matchOffset moves past equal terms. A negative one behaves like 0.
            if (a[mid] < key || (matchOffset > 0 && a[mid] == key)) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    public static int binarySearch(long[] a, long key, int low, int high, int matchOffset) {
        int lo = low;
        int hi = high + 1;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (a[mid] < key || (matchOffset > 0 && a[mid] == key)) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    public static int binarySearch(float[] a, float key, int low, int high, int matchOffset) {
        int lo = low;
        int hi = high + 1;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            // Float.compare orders NaN above every number and -0.0 below 0.0, which matches the
            // order Arrays.sort gives. A plain < would not.
            int cmp = Float.compare(a[mid], key);
            if (cmp < 0 || (matchOffset > 0 && cmp == 0)) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    public static int binarySearch(double[] a, double key, int low, int high, int matchOffset) {
        int lo = low;
        int hi = high + 1;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            // Same ordering as the float version, using Double.compare.
            int cmp = Double.compare(a[mid], key);
            if (cmp < 0 || (matchOffset > 0 && cmp == 0)) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }
}
