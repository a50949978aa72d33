/*
 * Binds one dispatcher entry of an index: workflow, position and instance count as attributes,
 * plus a wrapped list of properties. Index keeps separate lists of these for content and query
 * dispatchers, so this one type serves both, and the isSet methods tell a missing attribute from a
 * present one.
 */
package com.bradato.configuration.features.core;

import java.math.BigInteger;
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
 * A content or query dispatcher of an index: the workflow it is put in, where, how many instances
 * and its settings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dispatcherModel")
public class DispatcherModel extends ModelBean {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "workflow")
    private String workflow;

    @XmlAttribute(name = "position")
    private String position;

    /**
     * Null when the attribute is absent, with no default and no isSet check.
     */
    @XmlAttribute(name = "instances")
    private BigInteger instances;

    /**
     * Property elements nest under one properties wrapper element.
     */
    @XmlElementWrapper(name = "properties")
    @XmlElement(name = "property")
    private List<IndexProperty> properties;

    public String getWorkflow() {
        return workflow;
    }

    public boolean isSetWorkflow() {
        return workflow != null;
    }

    public String getPosition() {
        return position;
    }

    public boolean isSetPosition() {
        return position != null;
    }

    public BigInteger getInstances() {
        return instances;
    }

    /** @return the live list, made on first use */
    public List<IndexProperty> getProperties() {
        // Created on first call and returned live; callers add to it directly, as there is no
        // setter.
        if (properties == null) {
            properties = new ArrayList<IndexProperty>();
        }
        return properties;
    }
}
