package com.bradato.sdk.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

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

  /**
   * The elements as seen by XML binding.
   */
  @XmlElement(name = "entry")
  @SuppressWarnings("unused")
  private List<Object> getEntries() {
    return new ArrayList<Object>(this);
  }

  @SuppressWarnings({ "unchecked", "unused" })
  private void setEntries(List<Object> entries) {
    clear();
    for (Object entry : entries) {
      add((E) entry);
    }
  }
}
