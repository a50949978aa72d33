package com.bradato.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * String helpers for model classes that keep to the Java library.
 */
public final class ModelStringUtils {

    private ModelStringUtils() {
    }

    /** @return the items' texts joined by the separator; null items are written as "null" */
    public static String join(Iterable<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        Iterator<?> it = items.iterator();
        while (it.hasNext()) {
            // An empty iterable gives "". The separator goes only between items: a, b with ","
            // gives "a,b".
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /**
     * @return the parts of the text between separators, empty parts included; none for a null
     *         or empty text
     */
    public static List<String> split(String text, char separator) {
        // Unlike String.split, trailing empty parts are kept: "a,,b" gives [a, "", b] and "a,"
        // gives [a, ""].
        List<String> parts = new ArrayList<String>();
        if (text == null || text.isEmpty()) {
            return parts;
        }
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == separator) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    /**
     * @return the text in double quotes, with quotes, backslashes and control characters escaped
     *         as in Java string literals
     */
    public static String quote(String text) {
        // The two extra characters are for the quotes. A null text throws NullPointerException
        // here.
        StringBuilder sb = new StringBuilder(text.length() + 2);
        StringUtils.quote(sb, text);
        return sb.toString();
    }
}
