package com.bradato.configuration.features.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.SystemFeature;

/**
 * Base of the features that add a component to a workflow: the workflow, the position (first,
 * last, before or after; last when not set), the component it is relative to, and whether to skip
 * the insertion when the workflow already holds the component.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "workflowModifyingFeature")
public abstract class WorkflowModifyingFeature extends SystemFeature {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "workflow")
    private String workflow;

    @XmlAttribute(name = "position")
    private String position;

    @XmlAttribute(name = "relativeComponent")
    private String relativeComponent;

    @XmlAttribute(name = "skipIfExists")
    private Boolean skipIfExists;

    public String getWorkflow() {
        return workflow;
    }

    /** @return the value, last when not set */
    public String getPosition() {
        // The field stays null when the attribute is absent, so the default last is applied here
        // on every read, not stored.
        return position == null ? "last" : position;
    }

    public String getRelativeComponent() {
        return relativeComponent;
    }

    /** @return the value, false when not set */
    public boolean isSkipIfExists() {
        // The field is a Boolean so an absent attribute stays null; null reads as false here,
        // which avoids a NullPointerException on unboxing.
        return skipIfExists == null ? false : skipIfExists;
    }
}
