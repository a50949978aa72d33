/*
 * Carries the workflow, component and errorIfMissing attributes of a removeComponent element,
 * which JAXB unmarshals straight into the fields; the class only holds the values and has no logic
 * of its own.
 */
package com.bradato.configuration.features.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.SystemFeature;

/**
 * Removes a component from a workflow; by default it is an error when it is not there.
 */
@XmlRootElement(name = "removeComponent")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "removeComponent")
public class RemoveComponent extends SystemFeature {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "workflow")
    private String workflow;

    @XmlAttribute(name = "component")
    private String component;

    /**
     * Kept as raw text rather than parsed to a boolean, and null when the attribute is absent;
     * ReorderService, by contrast, starts its own errorIfMissing at false.
     */
    @XmlAttribute(name = "errorIfMissing")
    private String errorIfMissing;

    public String getWorkflow() {
        return workflow;
    }

    public String getComponent() {
        return component;
    }

    public String getErrorIfMissing() {
        return errorIfMissing;
    }
}
