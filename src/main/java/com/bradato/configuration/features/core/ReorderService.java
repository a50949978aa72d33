/*
 * Holds a reorderService element's service, startAfter and errorIfMissing attributes, which JAXB
 * sets directly on the fields; there are no setters.
 */
package com.bradato.configuration.features.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.SystemFeature;

/**
 * Moves a service to start after another one.
 */
@XmlRootElement(name = "reorderService")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "reorderService")
public class ReorderService extends SystemFeature {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "service")
    private String service;

    @XmlAttribute(name = "startAfter")
    private String startAfter;

    /**
     * The initializer runs when JAXB builds the object, and a present attribute overwrites it, so
     * an absent attribute reads as false; any other text, such as "yes", is kept unparsed.
     */
    @XmlAttribute(name = "errorIfMissing")
    private String errorIfMissing = "false";

    public String getService() {
        return service;
    }

    public String getStartAfter() {
        return startAfter;
    }

    public String getErrorIfMissing() {
        return errorIfMissing;
    }
}
