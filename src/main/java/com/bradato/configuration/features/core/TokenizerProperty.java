/*
 * Holds a name and value pair that JAXB reads from a property element's attributes; both stay as
 * strings, are null when absent and have no setters.
 */
package com.bradato.configuration.features.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.ModelBean;

/**
 * A property set on a tokenizer bean.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tokenizerProperty")
public class TokenizerProperty extends ModelBean {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "value")
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
