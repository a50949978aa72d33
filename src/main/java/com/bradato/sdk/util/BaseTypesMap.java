package com.bradato.sdk.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A map of plain values (strings, numbers, dates, nested base type lists and maps) that keeps its
 * insertion order and can be serialized as XML.
 */
@XmlRootElement(name = "map")
@XmlAccessorType(XmlAccessType.NONE)
public class BaseTypesMap<K, V> extends LinkedHashMap<K, V> {

  private static final long serialVersionUID = 1L;

  public BaseTypesMap() {
    super();
  }

  public BaseTypesMap(Map<? extends K, ? extends V> values) {
    // A null map gives an empty map instead of an exception.
    super();
    if (values != null) {
      putAll(values);
    }
  }

  /**
   * One key and value pair as seen by XML binding.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  public static final class Entry {
    @XmlElement
    private Object key;
    @XmlElement
    private Object value;

    /**
     * The public no-argument constructor lets XML binding create entries while unmarshalling.
     */
    public Entry() {
    }

    Entry(Object key, Object value) {
      this.key = key;
      this.value = value;
    }
  }

  /** The pairs as seen by XML binding: filled only while the map is marshalled or unmarshalled. */
  @XmlElement(name = "entry")
  private List<Entry> entries;

  @SuppressWarnings("unused")
  private void beforeMarshal(Marshaller marshaller) {
    // Entries follow the map's insertion order, so the XML keeps that order.
    entries = new ArrayList<Entry>(size());
    for (Map.Entry<K, V> e : entrySet()) {
      entries.add(new Entry(e.getKey(), e.getValue()));
    }
  }

  @SuppressWarnings("unused")
  private void afterMarshal(Marshaller marshaller) {
    entries = null;
  }

  @SuppressWarnings({ "unchecked", "unused" })
  private void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
    if (entries != null) {
      for (Entry e : entries) {
        // With a repeated key the later value wins but keeps the place of the key's first entry.
        // Keys and values are cast unchecked.
        put((K) e.key, (V) e.value);
      }
      entries = null;
    }
  }
}
