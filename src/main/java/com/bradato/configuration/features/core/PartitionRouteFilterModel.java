/*
 * One filter condition held as three string attributes, field, value and accept, bound from XML by
 * JAXB. field and value have setters so code can build a filter. The isSet checks separate an
 * absent field or accept attribute, and accept is kept as text rather than parsed into a boolean.
 */
package com.bradato.configuration.features.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.ModelBean;

/**
 * A condition of a partition route: the field must have the value (or exist, without a value);
 * with accept="false" the condition is negated.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "partitionRouteFilterModel")
public class PartitionRouteFilterModel extends ModelBean {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "field")
    private String field;

    @XmlAttribute(name = "value")
    private String value;

    @XmlAttribute(name = "accept")
    private String accept;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public boolean isSetField() {
        return field != null;
    }

    /**
     * There is no isSetValue, so a null from getValue is the only sign the value attribute was
     * left out.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getAccept() {
        return accept;
    }

    public boolean isSetAccept() {
        return accept != null;
    }
}
