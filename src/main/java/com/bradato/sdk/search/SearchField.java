package com.bradato.sdk.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A named field of a result document and its values, in order.
 */
public class SearchField implements Serializable, Iterable<SearchFieldValue> {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final ArrayList<SearchFieldValue> values = new ArrayList<SearchFieldValue>(1);

    public SearchField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Adds a value: a string, number, boolean, date, point or shape. */
    public void addValue(Object value) {
        // Every value is wrapped, null too. getFirstValue can then return a wrapper whose
        // getValue() is null.
        values.add(new SearchFieldValue(value));
    }

    public int size() {
        return values.size();
    }

    public SearchFieldValue getValue(int index) {
        // Throws IndexOutOfBoundsException outside 0 to size() - 1.
        return values.get(index);
    }

    /** The first value, or null when there is none. */
    public SearchFieldValue getFirstValue() {
        return values.isEmpty() ? null : values.get(0);
    }

    @Override
    public Iterator<SearchFieldValue> iterator() {
        return values.iterator();
    }

    @Override
    public String toString() {
        return name + "=" + values;
    }
}
