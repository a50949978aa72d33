package com.bradato.configuration.features.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Logs each query and its response: adds the query log service and a response transformer.
 */
@XmlRootElement(name = "queryLogging")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "queryLogging")
public class QueryLogging extends WorkflowModifyingFeature {

    /**
     * No fields of its own; all bound settings come from WorkflowModifyingFeature.
     */
    private static final long serialVersionUID = 1L;
}
