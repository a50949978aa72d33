/*
 * Holds a named int setting that the shared helper writes as a property or entry element.
 */
package com.bradato.sdk.property;

import org.dom4j.Element;

/**
 * A property with an integer value.
 */
public class IntegerProperty extends AbstractProperty<Integer> {

    private static final long serialVersionUID = 8855245573913925706L;

    public IntegerProperty(String name, int value) {
        super(name, value);
    }

    @Override
    public Element toXml(Element parent) {
        // A named instance gives a property element with name and value attributes; an unnamed
        // list entry gives an entry element.
        return toValueXml(parent);
    }
}
