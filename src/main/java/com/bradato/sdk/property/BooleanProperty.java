/*
 * Holds a named boolean setting, written to XML through the shared value helper like the other
 * scalar properties.
 */
package com.bradato.sdk.property;

import org.dom4j.Element;

/**
 * A property with a boolean value.
 */
public class BooleanProperty extends AbstractProperty<Boolean> {

    private static final long serialVersionUID = -8116094426113337839L;

    public BooleanProperty(String name, boolean value) {
        // Boxing the primitive argument means a new instance never starts with a null value.
        super(name, value);
    }

    @Override
    public Element toXml(Element parent) {
        return toValueXml(parent);
    }
}
