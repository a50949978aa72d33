package com.bradato.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The string helpers of commons-lang3, plus quoting and query-string parsing.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * Appends the text in double quotes, escaping quotes, backslashes and control characters the
     * way Java string literals do (\", \\, \n, \r, \t, \\uXXXX).
     */
    public static void quote(StringBuilder buffer, String text) {
        buffer.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '"':
                buffer.append("\\\"");
                break;
            case '\\':
                buffer.append("\\\\");
                break;
            case '\n':
                buffer.append("\\n");
                break;
            case '\r':
                buffer.append("\\r");
                break;
            case '\t':
                buffer.append("\\t");
                break;
            default:
                if (c < 0x20 || c == 0x7f) {
                    buffer.append(String.format("\\u%04x", (int) c));
                } else {
                    buffer.append(c);
                }
            }
        }
        buffer.append('"');
    }

    /**
     * Parses a URL query string (a=1&b=2&a=3) into its decoded parameters, each with all of its
     * values in order; a parameter without '=' has the empty value. A null or empty query gives an
     * empty map.
     */
    public static Map<String, String[]> parseQueryString(String query, String encoding) throws UnsupportedEncodingException {
        Map<String, String[]> params = new LinkedHashMap<String, String[]>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        // Empty pieces, such as those from "a=1&&b=2" or a trailing '&', are skipped.
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            // Only the first '=' splits, so "a=b=c" gives the name a and the value "b=c".
            int eq = pair.indexOf('=');
            // Name and value are decoded after splitting, so an encoded %26 or %3D stays inside
            // its part. '+' decodes to a space.
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), encoding);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), encoding);
            String[] old = params.get(name);
            if (old == null) {
                params.put(name, new String[] { value });
            } else {
                // A repeated name gets its values appended in order: "a=1&b=2&a=3" gives a = [1,
                // 3] and b = [2]. Names keep their first-seen order.
                String[] values = new String[old.length + 1];
                System.arraycopy(old, 0, values, 0, old.length);
                values[old.length] = value;
                params.put(name, values);
            }
        }
        return params;
    }
}
