package com.bradato.bus;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.util.security.Password;

/**
 * The global properties of a process. They live in the JVM system properties, so values given
 * with -D on the command line, values read from properties files and values set at run time are
 * all seen the same way.
 *
 * <p>Values may reference other properties as <code>${name}</code>; references are replaced when
 * the value is read. After that, integer sums such as <code>$[17000+5]</code> are worked out, so
 * <code>$[${baseport}+5]</code> gives the port five above the base port.</p>
 *
 * <p>A value written in Jetty's obfuscated form (<code>OBF:...</code>, as printed by the Password
 * tool) is stored in plain form for the code that reads it; the written form is kept under
 * <code>name.encrypted__</code> and is the only form shown to users.</p>
 */
public final class PsbProperties {

    /** Suffix of the property holding the written (escaped) form of an encrypted property. */
    public static final String ENCRYPTED_SUFFIX = ".encrypted__";

    private static final String OBFUSCATED_PREFIX = "OBF:";

    /**
     * A name cannot hold $, { or }, so only innermost references match. With b=x, "${a${b}}"
     * becomes "${ax}" on the first pass and is resolved on the next.
     */
    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^${}]+)\\}");

    /**
     * Signed integers joined by + - * /, with no parentheses. "$[ 17000 + 5 ]" matches.
     */
    private static final Pattern EXPRESSION = Pattern.compile("\\$\\[\\s*(-?\\d+(?:\\s*[-+*/]\\s*-?\\d+)*)\\s*\\]");

    /**
     * Each operator with the operand that follows it. The optional minus allows "5*-2".
     */
    private static final Pattern TERM = Pattern.compile("([-+*/])\\s*(-?\\d+)");

    /** Bounds nested references, so a property that refers to itself cannot loop forever. */
    private static final int MAX_DEPTH = 16;

    private PsbProperties() {
    }

    /**
     * @param key the property name
     * @return the value with its references replaced, or null if the property is not set
     */
    public static String getProperty(String key) {
        // The stored value stays unprocessed, so references resolve against the values current at
        // read time.
        String value = System.getProperty(key);
        return value == null ? null : processValue(value);
    }

    public static String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Reads a property as the type of its default: Integer, Long, Short, Double, Float, Boolean,
     * an enum constant or String. An unset property gives the default; a value that does not parse
     * as that type throws the parse error.
     */
    public static <T> T getProperty(String key, T defaultValue) {
        return convert(getProperty(key), defaultValue);
    }

    public static void setProperty(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
            // Also clearing the written form makes isPropertyEncrypted false again.
            System.clearProperty(key + ENCRYPTED_SUFFIX);
        } else if (value.startsWith(OBFUSCATED_PREFIX)) {
            System.setProperty(key + ENCRYPTED_SUFFIX, value);
            System.setProperty(key, Password.deobfuscate(value));
        } else {
            // A plain value drops an earlier written form, so that form does not outlive the value
            // it described.
            System.clearProperty(key + ENCRYPTED_SUFFIX);
            System.setProperty(key, value);
        }
    }

    /** @return true if the property was given in encrypted form */
    public static boolean isPropertyEncrypted(String key) {
        return System.getProperty(key + ENCRYPTED_SUFFIX) != null;
    }

    /** @return the form in which an encrypted property was written, else the plain value */
    public static String getEscapedProperty(String key) {
        String escaped = System.getProperty(key + ENCRYPTED_SUFFIX);
        return escaped != null ? escaped : getProperty(key);
    }

    /** @return true if the value holds at least one <code>${name}</code> reference */
    public static boolean referencesAnyProperty(String value) {
        return value != null && REFERENCE.matcher(value).find();
    }

    /**
     * Replaces the property references in a value and then works out the <code>$[...]</code>
     * sums. References to unset properties are left as written.
     *
     * @param value the text to process, may be null
     * @return the processed text, null for null
     */
    public static String processValue(String value) {
        if (value == null) {
            return null;
        }
        String result = value;
        // Each pass resolves one nesting level. The loop stops when a pass changes nothing (only
        // unset references remain) or after 16 passes. With a=x${a}, reading a gives seventeen x's
        // followed by "${a}".
        for (int depth = 0; depth < MAX_DEPTH && result.contains("${"); depth++) {
            String next = replaceReferences(result);
            if (next.equals(result)) {
                break;
            }
            result = next;
        }
        // Sums are worked out only after every reference is replaced, so $[${baseport}+5] sees a
        // number.
        return evaluateExpressions(result);
    }

    /**
     * Processes a value as {@link #processValue(String)} does and converts it to the type of the
     * default; a null value gives the default.
     */
    public static <T> T processValue(String value, T defaultValue) {
        return convert(processValue(value), defaultValue);
    }

    /** Reads a properties file, by URI, into the global properties; later values win. */
    public static void readProperties(URI uri) throws IOException {
        try (InputStream in = uri.toURL().openStream()) {
            readProperties(in);
        }
    }

    /** Reads properties from a stream into the global properties; later values win. */
    public static void readProperties(InputStream in) throws IOException {
        readProperties(in, true);
    }

    /**
     * Reads properties from a stream.
     *
     * @param overwrite false to keep the properties that are already set
     */
    static void readProperties(InputStream in, boolean overwrite) throws IOException {
        Properties props = new Properties();
        props.load(in);
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            String key = String.valueOf(entry.getKey());
            // Without overwrite, values already set win, including those given with -D.
            if (overwrite || System.getProperty(key) == null) {
                setProperty(key, String.valueOf(entry.getValue()).trim());
            }
        }
    }

    private static String replaceReferences(String value) {
        Matcher m = REFERENCE.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // The name is trimmed, so "${ port }" reads port. An unset name keeps the reference
            // text. Quoting keeps any $ or \ in the value literal.
            String replacement = System.getProperty(m.group(1).trim());
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement != null ? replacement : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Works out each <code>$[a+b-c]</code> from left to right with long arithmetic. */
    private static String evaluateExpressions(String value) {
        if (!value.contains("$[")) {
            return value;
        }
        Matcher m = EXPRESSION.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String expr = m.group(1).trim();
            // The expression pattern already matched, so a leading number is present and this find
            // succeeds.
            Matcher first = Pattern.compile("^-?\\d+").matcher(expr);
            first.find();
            // Digits of any length match the pattern, so a number outside the long range throws
            // NumberFormatException.
            long total = Long.parseLong(first.group());
            Matcher term = TERM.matcher(expr.substring(first.end()));
            // Strictly left to right with no precedence: $[2+3*4] gives 20. Division truncates
            // toward zero, division by zero throws ArithmeticException and overflow wraps.
            while (term.find()) {
                long operand = Long.parseLong(term.group(2));
                switch (term.group(1).charAt(0)) {
                    case '+': total += operand; break;
                    case '-': total -= operand; break;
                    case '*': total *= operand; break;
                    default: total /= operand; break;
                }
            }
            m.appendReplacement(sb, Long.toString(total));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static <T> T convert(String value, T defaultValue) {
        if (value == null || defaultValue == null) {
            // Without a default there is no type to convert to, so the string is returned as it
            // is.
            return value == null ? defaultValue : (T) value;
        }
        String v = value.trim();
        Object result;
        if (defaultValue instanceof String) {
            // A String default keeps the untrimmed value. The other types parse the trimmed one.
            result = value;
        } else if (defaultValue instanceof Integer) {
            result = Integer.valueOf(v);
        } else if (defaultValue instanceof Long) {
            result = Long.valueOf(v);
        } else if (defaultValue instanceof Boolean) {
            // Boolean.valueOf never throws: anything but "true" in any case gives false.
            result = Boolean.valueOf(v);
        } else if (defaultValue instanceof Double) {
            result = Double.valueOf(v);
        } else if (defaultValue instanceof Float) {
            result = Float.valueOf(v);
        } else if (defaultValue instanceof Short) {
            result = Short.valueOf(v);
        } else if (defaultValue instanceof Enum) {
            // The constant name must match exactly, case included. getDeclaringClass also covers
            // constants that have bodies.
            result = Enum.valueOf(((Enum) defaultValue).getDeclaringClass(), v);
        } else {
            throw new IllegalArgumentException("Unsupported property type " + defaultValue.getClass().getName() + " for value " + value);
        }
        return (T) result;
    }
}
