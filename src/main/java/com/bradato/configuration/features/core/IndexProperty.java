/*
 * A mutable pair of string attributes, name and value, bound from XML by JAXB through the fields.
 * It is the element type of the property lists in the searcher, storage and writer models of this
 * package.
 */
package com.bradato.configuration.features.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.ModelBean;

/**
 * A named setting of an index, its writer, searchers, zones or dispatchers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "indexProperty")
public class IndexProperty extends ModelBean {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "value")
    private String value;

    public String getName() {
        return name;
    }

    /**
     * The setters let code build or change a property, while JAXB writes the fields directly and
     * does not use them.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
