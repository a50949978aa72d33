/*
 * Holds a storage class name, taken from the attribute named class, and a list of properties
 * nested under a properties wrapper element, both bound by JAXB through the fields. getProperties
 * creates and returns the live list on first call, and isSetProperties is true only once the list
 * has at least one entry.
 */
package com.bradato.configuration.features.core;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.ModelBean;

/**
 * Where an index keeps its files: the storage class and its settings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "indexStorageModel")
public class IndexStorageModel extends ModelBean {

    private static final long serialVersionUID = 1L;

    /**
     * A Java field cannot be named class, which is a reserved word, so the field is clazz while
     * the XML attribute stays class.
     */
    @XmlAttribute(name = "class")
    private String clazz;

    @XmlElementWrapper(name = "properties")
    @XmlElement(name = "property")
    private List<IndexProperty> properties;

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    /** @return the live list, made on first use */
    public List<IndexProperty> getProperties() {
        if (properties == null) {
            properties = new ArrayList<IndexProperty>();
        }
        return properties;
    }

    public boolean isSetProperties() {
        return properties != null && !properties.isEmpty();
    }
}
