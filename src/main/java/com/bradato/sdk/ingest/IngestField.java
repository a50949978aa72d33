package com.bradato.sdk.ingest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * A named field of a document with its values, in order.
 */
public class IngestField implements Iterable<IngestFieldValue>, Serializable, Cloneable {

    private static final long serialVersionUID = 2958398301470493616L;

    private String name;
    private Locale locale;
    /**
     * Never null; clone gives the copy its own list.
     */
    private ArrayList<IngestFieldValue> values = new ArrayList<IngestFieldValue>();

    public IngestField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the locale of the field's values that have none of their own, or null
     */
    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public void addValue(Object value) {
        // valueOf keeps a field value passed as Object from being wrapped twice.
        values.add(IngestFieldValue.valueOf(value));
    }

    public void addValue(IngestFieldValue value) {
        values.add(value);
    }

    public IngestFieldValue getValue(int index) {
        return values.get(index);
    }

    /**
     * @return the first value, or null when the field has none
     */
    public IngestFieldValue getFirstValue() {
        return values.isEmpty() ? null : values.get(0);
    }

    public int size() {
        return values.size();
    }

    @Override
    public Iterator<IngestFieldValue> iterator() {
        return values.iterator();
    }

    /**
     * @return a copy whose list of values can change independently; the values are shared
     */
    @Override
    public IngestField clone() {
        try {
            // Cannot fail since this class is Cloneable; the catch only satisfies the compiler.
            IngestField copy = (IngestField) super.clone();
            copy.values = new ArrayList<IngestFieldValue>(values);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IngestField)) {
            return false;
        }
        IngestField o = (IngestField) obj;
        // Locale is not compared; hashCode leaves it out too, so the two stay consistent.
        return (name == null ? o.name == null : name.equals(o.name)) && values.equals(o.values);
    }

    @Override
    public int hashCode() {
        return (name == null ? 0 : name.hashCode()) * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        return name + "=" + values;
    }
}
