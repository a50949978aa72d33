/*
 * Root XML element insertComponent, adding one string attribute, component, to what
 * WorkflowModifyingFeature holds. There is no setter, and getComponent returns null when the
 * attribute is absent.
 */
package com.bradato.configuration.features.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Adds a component of the palette to a workflow.
 */
@XmlRootElement(name = "insertComponent")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "insertComponent")
public class InsertComponent extends WorkflowModifyingFeature {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "component")
    private String component;

    public String getComponent() {
        return component;
    }
}
