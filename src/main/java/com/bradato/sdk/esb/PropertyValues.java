package com.bradato.sdk.esb;

/**
 * Reads typed values back from message properties and metadata, which may hold them as text.
 */
final class PropertyValues {

    private PropertyValues() {
    }

    /**
     * Returns value as the type of defaultValue; text is parsed into booleans and numbers, and a
     * missing value gives the default.
     */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, T defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        // A null default gives no type to convert to, so the value passes through uncast. A value
        // already of the default's type needs no parsing.
        if (defaultValue == null || defaultValue.getClass().isInstance(value)) {
            return (T) value;
        }
        Class<?> type = defaultValue.getClass();
        // For a String array only the first entry counts, and an empty array reads as missing.
        String text = value instanceof String[] ? (((String[]) value).length == 0 ? null : ((String[]) value)[0])
                : value.toString();
        if (text == null) {
            return defaultValue;
        }
        text = text.trim();
        Object res;
        if (type == String.class) {
            res = text;
        } else if (type == Boolean.class) {
            // Any text other than "true", in any case, reads as false.
            res = Boolean.valueOf(text);
        } else if (type == Integer.class) {
            // Numbers are narrowed directly, so a Double 2.7 gives Integer 2; text that is no
            // number throws NumberFormatException.
            res = value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
        } else if (type == Long.class) {
            res = value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
        } else if (type == Double.class) {
            res = value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
        } else if (type == Float.class) {
            res = value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(text);
        } else {
            // Other default types get the value unconverted, so the result may not be a T.
            res = value;
        }
        return (T) res;
    }

    /** A rough size in bytes of a property key or value. */
    static long estimateSize(Object value) {
        if (value == null) {
            return 8;
        }
        // Text counts 40 bytes plus 2 per char, e.g. "abc" is 46; arrays count 16 plus each
        // element.
        if (value instanceof CharSequence) {
            return 40 + 2L * ((CharSequence) value).length();
        }
        if (value instanceof Object[]) {
            long size = 16;
            for (Object o : (Object[]) value) {
                size += estimateSize(o);
            }
            return size;
        }
        return 32;
    }
}
