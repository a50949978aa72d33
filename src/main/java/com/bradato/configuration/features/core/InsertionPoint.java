/*
 * Three read-only string attributes, workflow, position and component, bound from XML through JAXB
 * fields. None has a default or an isSet check, so callers must handle null for any attribute the
 * XML leaves out.
 */
package com.bradato.configuration.features.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.ModelBean;

/**
 * Where to put a component: in which workflow, first, last, before or after which component.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "insertionPoint")
public class InsertionPoint extends ModelBean {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "workflow")
    private String workflow;

    /**
     * Kept as free text; nothing here limits it to a fixed set of positions.
     */
    @XmlAttribute(name = "position")
    private String position;

    @XmlAttribute(name = "component")
    private String component;

    public String getWorkflow() {
        return workflow;
    }

    public String getPosition() {
        return position;
    }

    public String getComponent() {
        return component;
    }
}
