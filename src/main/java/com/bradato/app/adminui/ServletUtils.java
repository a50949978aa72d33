package com.bradato.app.adminui;

import com.bradato.app.Bradato;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Helpers of the admin servlets: cookies the pages save their view state in, the notice shown
 * while the node starts or stops, and address checks.
 */
public final class ServletUtils {

    private static final String UTF_8 = "UTF-8";

    private ServletUtils() {
    }

    /**
     * @return the URL-decoded value of the request's cookie, or null if the request has none
     */
    public static String getCookieAsString(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        // If several cookies share the name, the first one the container returns is used.
        for (Cookie c : cookies) {
            if (name.equals(c.getName())) {
                return c.getValue() == null ? null : decode(c.getValue());
            }
        }
        return null;
    }

    /**
     * Parses a query string such as {@code a=1&b=x%20y} into its (URL-decoded) names and values,
     * in order; a name without "=" gets the empty value, and the last of repeated names wins.
     */
    public static Map<String, String> parseQueryString(String query) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (query == null) {
            return map;
        }
        String q = query.startsWith("?") ? query.substring(1) : query;
        for (String pair : q.split("&")) {
            // Empty pieces, as in "a=1&&b=2" or after a trailing "&", are skipped.
            if (pair.isEmpty()) {
                continue;
            }
            // Only the first "=" splits, so "a=b=c" yields the name "a" and the value "b=c".
            int eq = pair.indexOf('=');
            if (eq < 0) {
                map.put(decode(pair), "");
            } else {
                map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }

    /**
     * @return the notice for the pages while the node that serves the request starts or shuts
     *         down; empty while it runs
     */
    public static String getSystemMsg(HttpServletRequest req) {
        String node = req.getLocalAddr() + ":" + req.getLocalPort();
        // Starting is checked first, so if both flags are set the starting notice is shown.
        if (Bradato.isStarting()) {
            return "The node at " + node + " is starting; some information is not available yet.";
        }
        if (Bradato.isShuttingDown()) {
            return "The node at " + node + " is shutting down.";
        }
        return "";
    }

    /**
     * @return whether the host is an IPv6 address literal (with or without brackets)
     */
    public static boolean isIPV6Address(String host) {
        return host != null && host.indexOf(':') >= 0;
    }

    private static String decode(String s) {
        try {
            // URLDecoder turns "+" into a space. A malformed escape such as "%zz" throws
            // IllegalArgumentException, and the raw text is returned instead.
            return URLDecoder.decode(s, UTF_8);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
