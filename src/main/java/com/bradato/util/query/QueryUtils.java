package com.bradato.util.query;

import com.bradato.sdk.search.query.Query;

import java.math.BigDecimal;

/**
 * Helpers for query trees and their parameters.
 */
public final class QueryUtils {

    private QueryUtils() {
    }

    /**
     * Applies the handler to every node of the tree, children before their parent, and returns the
     * rewritten root. The handler itself does not need to descend into children.
     */
    public static Query rewrite(Query query, final QueryHandler handler) {
        // The walker recurses with itself, so the given handler sees each node once and never has
        // to descend.
        QueryHandler walker = new QueryHandler() {
            @Override
            public Query handleQuery(Query q) {
                if (q == null) {
                    return null;
                }
                Query result = q.rewriteChildren(this);
                // A node whose children give null gets null back without the handler being called.
                return (result != null) ? handler.handleQuery(result) : null;
            }
        };
        return walker.handleQuery(query);
    }

    /**
     * Reads a parameter value as the type of the default: a missing value gives the default, and a
     * value of another type (such as the text "150" for an integer or "true" for a boolean) is
     * converted. With a null default the value is returned as it is.
     *
     * @throws NumberFormatException if a number is asked for and the value is not one
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T getValue(Object value, T defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        // A null default gives no target type, and a value already of the default's class needs no
        // conversion.
        if (defaultValue == null || defaultValue.getClass().isInstance(value)) {
            return (T) value;
        }
        Object result = value;
        if (defaultValue instanceof String) {
            result = value.toString();
        } else if (defaultValue instanceof Boolean) {
            // Anything but "true" in any case gives false, e.g. "yes" gives false.
            result = Boolean.valueOf(value.toString().trim());
        } else if (defaultValue instanceof Number) {
            // Text is parsed as BigDecimal, so "1.5" for an Integer default gives 1. Out-of-range
            // values wrap as in Java narrowing, e.g. 300 for a Byte gives 44.
            Number n = (value instanceof Number) ? (Number) value : new BigDecimal(value.toString().trim());
            if (defaultValue instanceof Integer) {
                result = Integer.valueOf(n.intValue());
            } else if (defaultValue instanceof Long) {
                result = Long.valueOf(n.longValue());
            } else if (defaultValue instanceof Float) {
                result = Float.valueOf(n.floatValue());
            } else if (defaultValue instanceof Double) {
                result = Double.valueOf(n.doubleValue());
            } else if (defaultValue instanceof Short) {
                result = Short.valueOf(n.shortValue());
            } else if (defaultValue instanceof Byte) {
                result = Byte.valueOf(n.byteValue());
            } else if (defaultValue instanceof BigDecimal) {
                // Built from the number's text, so a Double 0.1 gives 0.1, not its binary
                // expansion.
                result = new BigDecimal(n.toString());
            }
        } else if (defaultValue instanceof Enum) {
            // The name is upper-cased, so "asc" finds ASC. An unknown name throws
            // IllegalArgumentException.
            result = Enum.valueOf(((Enum) defaultValue).getDeclaringClass(), value.toString().trim().toUpperCase());
        }
        // Other default types, such as an unlisted Number class, get the value unconverted. The
        // unchecked cast makes a wrong type fail only where the caller uses it.
        return (T) result;
    }
}
