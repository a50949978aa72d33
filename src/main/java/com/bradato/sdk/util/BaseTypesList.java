package com.bradato.sdk.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A list of plain values (strings, numbers, dates, nested base type lists and maps) that can be
 * serialized as XML.
 */
@XmlRootElement(name = "list")
@XmlAccessorType(XmlAccessType.NONE)
public class BaseTypesList<E> extends ArrayList<E> {

  private static final long serialVersionUID = 1L;

  public BaseTypesList() {
    super();
  }

  public BaseTypesList(Collection<? extends E> values) {
    super(values);
  }

  /** The elements as seen by XML binding: filled only while the list is marshalled or unmarshalled. */
  @XmlElement(name = "entry")
  private List<Object> entries;

  @SuppressWarnings("unused")
  private void beforeMarshal(Marshaller marshaller) {
    // With access type NONE only this field is written, so the elements are copied into it just
    // before marshalling.
    entries = new ArrayList<Object>(this);
  }

  @SuppressWarnings("unused")
  private void afterMarshal(Marshaller marshaller) {
    // Drops the copy so the list keeps no second reference to its elements.
    entries = null;
  }

  @SuppressWarnings({ "unchecked", "unused" })
  private void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
    // Entries are appended to whatever the list already holds.
    if (entries != null) {
      for (Object entry : entries) {
        // The cast is unchecked under erasure: an element of another type only fails where it is
        // read as E.
        add((E) entry);
      }
      entries = null;
    }
  }
}
