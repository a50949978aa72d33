/*
 * Holds a tokenizer element: the class, group and locales attributes and any property elements,
 * set by JAXB through the fields. Optional values come with isSet tests; group has none.
 */
package com.bradato.configuration.features.core;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.SystemFeature;

/**
 * A tokenizer feature: the tokenizer class, its group, the locales it serves (comma separated)
 * and its properties.
 */
@XmlRootElement(name = "tokenizer")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tokenizerModel")
public class TokenizerModel extends SystemFeature {

    private static final long serialVersionUID = 1L;

    /**
     * Named clazz since class is a reserved word in Java.
     */
    @XmlAttribute(name = "class")
    private String clazz;

    @XmlAttribute(name = "group")
    private String group;

    /**
     * Kept as one comma-separated string; nothing here splits it, so a value such as en,fr reaches
     * callers whole.
     */
    @XmlAttribute(name = "locales")
    private String locales;

    @XmlElement(name = "property")
    private List<TokenizerProperty> property;

    public String getClazz() {
        return clazz;
    }

    public boolean isSetClazz() {
        return clazz != null;
    }

    public String getGroup() {
        return group;
    }

    public String getLocales() {
        return locales;
    }

    public boolean isSetLocales() {
        return locales != null;
    }

    /** @return the live list, made on first use */
    public List<TokenizerProperty> getProperty() {
        if (property == null) {
            property = new ArrayList<TokenizerProperty>();
        }
        return property;
    }

    /**
     * False for both a null and an empty list, so it gives the same answer before and after
     * getProperty creates the list.
     */
    public boolean isSetProperty() {
        return property != null && !property.isEmpty();
    }
}
