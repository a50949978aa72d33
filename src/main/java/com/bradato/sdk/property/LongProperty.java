/*
 * Holds a named long setting, serialized the same way as the other scalar properties.
 */
package com.bradato.sdk.property;

import org.dom4j.Element;

/**
 * A property with a long value.
 */
public class LongProperty extends AbstractProperty<Long> {

    private static final long serialVersionUID = 2160367427306839870L;

    public LongProperty(String name, long value) {
        super(name, value);
    }

    @Override
    public Element toXml(Element parent) {
        // For example, name "timeout" with value 5000 gives a property element with name timeout
        // and value 5000.
        return toValueXml(parent);
    }
}
