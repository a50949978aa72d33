package com.bradato.sdk.property;

import java.io.Serializable;

import org.dom4j.Element;

/**
 * A named property of a configured component, with its value. Properties are written to the
 * configuration XML with {@link #toXml(Element)} in the form the configuration reader parses back.
 *
 * @param <T> the type of the value
 */
public abstract class AbstractProperty<T> implements Serializable {

    /**
     * Kept fixed so that serialized properties still read back after the class changes.
     */
    private static final long serialVersionUID = -1285393102312968470L;

    private final String name;
    private T value;

    protected AbstractProperty(String name, T value) {
        this.name = name;
        this.value = value;
    }

    /**
     * @return the name, or null for an entry of a list
     */
    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    /**
     * @return the value as text, or null
     */
    public String getStringValue() {
        return value == null ? null : value.toString();
    }

    /**
     * Adds the XML form of this property to parent.
     *
     * @return the element added
     */
    public abstract Element toXml(Element parent);

    /** Adds a {@code property} element, or an {@code entry} element when there is no name. */
    protected Element toValueXml(Element parent) {
        // An unnamed property is written as an entry of its list; a named one as a property with a
        // name attribute.
        Element el;
        if (name == null) {
            el = parent.addElement("entry");
        } else {
            el = parent.addElement("property");
            el.addAttribute("name", name);
        }
        String text = getStringValue();
        // A null value writes no value attribute at all, not an empty one.
        if (text != null) {
            el.addAttribute("value", text);
        }
        return el;
    }

    /** Properties are equal by name and value, as the configuration comparison compares them. */
    @Override
    public boolean equals(Object obj) {
        // The classes must match, so a StringProperty and a ContainerProperty with the same name
        // and value are not equal.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        AbstractProperty<?> other = (AbstractProperty<?>) obj;
        return (name == null ? other.name == null : name.equals(other.name))
            && (value == null ? other.value == null : value.equals(other.value));
    }

    @Override
    public int hashCode() {
        // Built from the same name and value that equals compares, so equal properties hash alike.
        return (name == null ? 0 : name.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        // An entry of a list prints as "null=value".
        return name + "=" + value;
    }
}
