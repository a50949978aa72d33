/*
 * Sorts map entries by value, largest first, ignoring keys, so sorting a list of entries ranks
 * them by value.
 */
package com.bradato.util;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

/**
 * Orders map entries by value, highest first.
 */
public class InverseMapEntryComparator<K, V extends Comparable<? super V>> implements Comparator<Map.Entry<K, V>>, Serializable {

    private static final long serialVersionUID = 4186020542137745301L;

    @Override
    public int compare(Map.Entry<K, V> a, Map.Entry<K, V> b) {
        // Swapping the operands reverses natural order: for values 3 and 7, 7.compareTo(3) is
        // positive, so 7 sorts first.
        return b.getValue().compareTo(a.getValue());
    }
}
