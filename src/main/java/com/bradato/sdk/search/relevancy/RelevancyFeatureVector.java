/*
 * Names and values live in two parallel arrays that double together when full. Reads check the
 * index against size, not against capacity. valueOf reads the text form in one pass, and toString
 * writes the same form back.
 */
package com.bradato.sdk.search.relevancy;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The feature values computed for one document, in the order they were added. Its text form,
 * read back by {@link #valueOf(String)}, is {@code name=value} pairs separated by commas, with
 * backslash escaping commas, equal signs and backslashes in names.
 */
public class RelevancyFeatureVector implements Serializable {

    private static final long serialVersionUID = 1L;

    private String[] names;
    private float[] values;
    private int size;

    public RelevancyFeatureVector() {
        this(4);
    }

    public RelevancyFeatureVector(int capacity) {
        // Capacity is at least 1, because doubling a zero-length array would leave it at zero.
        names = new String[Math.max(1, capacity)];
        values = new float[names.length];
    }

    public void addFeature(String name, float value) {
        // For example, capacity 4 grows to 8 on the fifth add, and both arrays grow so their
        // indexes stay aligned.
        if (size == names.length) {
            names = Arrays.copyOf(names, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        names[size] = name;
        values[size] = value;
        size++;
    }

    public int size() {
        return size;
    }

    public String getFeatureName(int index) {
        check(index);
        return names[index];
    }

    public float getFeatureValue(int index) {
        check(index);
        return values[index];
    }

    private void check(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Feature " + index + " of " + size);
        }
    }

    /**
     * Parses the text form.
     *
     * @throws IllegalArgumentException if a pair has no '=' or its value is not a number
     */
    public static RelevancyFeatureVector valueOf(String text) {
        RelevancyFeatureVector v = new RelevancyFeatureVector();
        StringBuilder name = new StringBuilder();
        StringBuilder value = null;
        int len = text.length();
        // The loop runs one step past the end and treats that position as a comma, so the last
        // pair is handled like the others.
        for (int i = 0; i <= len; i++) {
            char c = i < len ? text.charAt(i) : ',';
            // Escapes apply only inside a name and only when another character follows, so a
            // trailing backslash is kept as a plain character.
            if (c == '\\' && i + 1 < len && value == null) {
                name.append(text.charAt(++i));
            } else if (c == '=' && value == null) {
                value = new StringBuilder();
            } else if (c == ',' && (value != null || i == len)) {
                if (value == null) {
                    // A blank leftover name is ignored, so empty text or a trailing comma adds
                    // nothing.
                    if (name.toString().trim().length() != 0) {
                        throw new IllegalArgumentException("Missing value for feature '" + name + "' in: " + text);
                    }
                } else {
                    try {
                        // Only the value is trimmed, and the name keeps its spaces.
                        v.addFeature(name.toString(), Float.parseFloat(value.toString().trim()));
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Bad value for feature '" + name + "' in: " + text, e);
                    }
                }
                name.setLength(0);
                value = null;
            } else if (value != null) {
                value.append(c);
            } else {
                name.append(c);
            }
        }
        return v;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < size; i++) {
            if (i != 0) {
                buffer.append(',');
            }
            String n = names[i];
            for (int j = 0; j < n.length(); j++) {
                char c = n.charAt(j);
                // These three characters are escaped so that valueOf reads the name back exactly.
                if (c == ',' || c == '=' || c == '\\') {
                    buffer.append('\\');
                }
                buffer.append(c);
            }
            buffer.append('=').append(values[i]);
        }
        return buffer.toString();
    }
}
