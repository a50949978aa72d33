/*
 * Holds the field and value attributes of a zone route, read by JAXB through the fields; unlike
 * the read-only models here, it also has setters, so code can build or change a route.
 */
package com.bradato.configuration.features.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.ModelBean;

/**
 * Routes documents whose field has the value into a zone.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "zoneRouteModel")
public class ZoneRouteModel extends ModelBean {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "field")
    private String field;

    /**
     * Both values stay null until an attribute or a setter gives them one, and they are kept as
     * given, with no trimming or case change here.
     */
    @XmlAttribute(name = "value")
    private String value;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
