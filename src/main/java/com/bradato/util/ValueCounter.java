package com.bradato.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Counts how many times each value was seen.
 */
public class ValueCounter<K> {

    private final Map<K, Integer> counts = new LinkedHashMap<K, Integer>();

    /** Counts the value once more. */
    public void increment(K value) {
        Integer c = counts.get(value);
        // Null is counted like any other value. The first count puts a value at the end of the
        // order.
        counts.put(value, c == null ? 1 : c + 1);
    }

    /** @return how many times the value was counted, 0 if never */
    public int getCount(K value) {
        Integer c = counts.get(value);
        return c == null ? 0 : c;
    }

    /** @return the values counted so far */
    public Set<K> keySet() {
        // A live view in first-counted order. Removing a value from it removes its count.
        return counts.keySet();
    }
}
