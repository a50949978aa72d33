/*
 * Root XML element insertSubflow, adding one string attribute, subflow, to what
 * WorkflowModifyingFeature holds. getSubflow returns it unchecked, null when the attribute is
 * absent, and with no setter the value is filled by JAXB from XML.
 */
package com.bradato.configuration.features.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Adds a workflow as a subflow of another workflow.
 */
@XmlRootElement(name = "insertSubflow")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "insertSubflow")
public class InsertSubflow extends WorkflowModifyingFeature {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "subflow")
    private String subflow;

    public String getSubflow() {
        return subflow;
    }
}
