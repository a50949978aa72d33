/*
 * Adds to NormModel the name of the field the norm applies to, read from the name attribute;
 * unlike most models here it has a setter, so code can set the name after binding, and isSetName
 * tells a null name apart.
 */
package com.bradato.configuration.features.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The length norm of one field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fieldNormModel")
public class FieldNormModel extends NormModel {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "name")
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSetName() {
        return name != null;
    }
}
