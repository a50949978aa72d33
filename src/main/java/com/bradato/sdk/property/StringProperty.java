/*
 * Holds a named text setting; the factory replaces its property placeholders before setting it on
 * a bean.
 */
package com.bradato.sdk.property;

import org.dom4j.Element;

/**
 * A property with a text value.
 */
public class StringProperty extends AbstractProperty<String> {

    private static final long serialVersionUID = 1637349812376018312L;

    public StringProperty(String name, String value) {
        super(name, value);
    }

    @Override
    public Element toXml(Element parent) {
        // A null text writes the element without a value attribute.
        return toValueXml(parent);
    }
}
