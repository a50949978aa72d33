/*
 * Holds the name of another container bean in place of a property value. XML binding writes the
 * name as the attribute of a "ref" element, and equality and hash code depend on the name alone.
 */
package com.bradato.sdk.util;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A property value that refers to another bean of the container by name instead of holding a value.
 */
@XmlRootElement(name = "ref")
@XmlAccessorType(XmlAccessType.FIELD)
public class ContainerPropertyReference implements Serializable {

  private static final long serialVersionUID = 1L;

  @XmlAttribute
  private String name;

  public ContainerPropertyReference() {
  }

  public ContainerPropertyReference(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public boolean equals(Object other) {
    // Two references that both lack a name are equal, and one with a name never equals one
    // without.
    return other instanceof ContainerPropertyReference
        && (name == null ? ((ContainerPropertyReference) other).name == null : name.equals(((ContainerPropertyReference) other).name));
  }

  @Override
  public int hashCode() {
    // A missing name hashes to 0, which keeps nameless references that are equal in the same
    // bucket.
    return name == null ? 0 : name.hashCode();
  }

  @Override
  public String toString() {
    // A reference with no name prints as "ref:null".
    return "ref:" + name;
  }
}
