package com.bradato.sdk.esb;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Metadata of a message that is not part of its content: where it came from and flags that
 * components set for each other. The entries are kept in a plain map, so the metadata serializes
 * like one.
 */
public class MessageMetadata implements Map<String, Object>, Serializable {

    private static final long serialVersionUID = 2216713012829592290L;

    public static final String REQUEST_IP = "requestIp";
    public static final String CGI_QUERY_STRING = "cgiQueryString";

    /**
     * Every access goes through entries(), never this field directly, so a null left by
     * deserialization is replaced before use.
     */
    private HashMap<String, Object> entries = new HashMap<String, Object>();

    public Object getProperty(String name) {
        return get(name);
    }

    /**
     * @return the value, converted to the type of the default where stored as text, or the default
     *         when not set
     */
    public <T> T getProperty(String name, T defaultValue) {
        return PropertyValues.convert(get(name), defaultValue);
    }

    public String getRequestIp() {
        // A non-String value put under this key through the Map methods makes this cast throw
        // ClassCastException.
        return (String) get(REQUEST_IP);
    }

    public void setRequestIp(String requestIp) {
        put(REQUEST_IP, requestIp);
    }

    public String getCgiQueryString() {
        return (String) get(CGI_QUERY_STRING);
    }

    public void setCgiQueryString(String cgiQueryString) {
        put(CGI_QUERY_STRING, cgiQueryString);
    }

    public MessageMetadata copy() {
        MessageMetadata copy = new MessageMetadata();
        // Shallow: the copy has its own map but shares the values.
        copy.putAll(this);
        return copy;
    }

    /** A message read by a reflection-based deserializer may come without its entries. */
    private HashMap<String, Object> entries() {
        if (entries == null) {
            entries = new HashMap<String, Object>();
        }
        return entries;
    }

    @Override
    public int size() {
        return entries().size();
    }

    @Override
    public boolean isEmpty() {
        return entries().isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return entries().containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return entries().containsValue(value);
    }

    @Override
    public Object get(Object key) {
        return entries().get(key);
    }

    @Override
    public Object put(String key, Object value) {
        return entries().put(key, value);
    }

    @Override
    public Object remove(Object key) {
        return entries().remove(key);
    }

    @Override
    public void putAll(Map<? extends String, ? extends Object> m) {
        entries().putAll(m);
    }

    @Override
    public void clear() {
        entries().clear();
    }

    @Override
    public Set<String> keySet() {
        // keySet, values and entrySet are views of the live map; removing through them changes the
        // metadata.
        return entries().keySet();
    }

    @Override
    public Collection<Object> values() {
        return entries().values();
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        return entries().entrySet();
    }

    @Override
    public boolean equals(Object o) {
        // Compared by entries with any Map, so it equals a plain HashMap holding the same entries,
        // as the Map contract asks; hashCode below agrees.
        return o instanceof Map && entries().equals(o);
    }

    @Override
    public int hashCode() {
        return entries().hashCode();
    }

    @Override
    public String toString() {
        // Prints like the map itself, e.g. {cgiQueryString=a=1}.
        return entries().toString();
    }
}
