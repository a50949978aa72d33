/*
 * Names, through its one name attribute, a field that a boost draws terms from; JAXB sets the
 * private field directly, since there is no setter, and the name is null when the attribute is
 * absent.
 */
package com.bradato.configuration.features.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.ModelBean;

/**
 * A field that a term or phrase boost takes its terms from.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "relevancySourceFieldType")
public class RelevancySourceFieldType extends ModelBean {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "name")
    private String name;

    public String getName() {
        return name;
    }
}
