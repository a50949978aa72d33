package com.bradato.configuration.features.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.SystemFeature;

/**
 * Receives queries: the node set of the query receivers, their number of instances and the time
 * after which a query is logged as long running.
 */
@XmlRootElement(name = "query")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "query")
public class Query extends SystemFeature {

    private static final long serialVersionUID = 1L;

    /**
     * All three attributes are text and null when absent; unlike Ingestion, no defaults are
     * supplied, so callers must handle null.
     */
    @XmlAttribute(name = "nodeset")
    private String nodeset;

    @XmlAttribute(name = "numInstances")
    private String numInstances;

    /**
     * Nothing here checks that numInstances or the threshold are numbers.
     */
    @XmlAttribute(name = "longQueryThreshold")
    private String longQueryThreshold;

    public String getNodeset() {
        return nodeset;
    }

    public String getNumInstances() {
        return numInstances;
    }

    public String getLongQueryThreshold() {
        return longQueryThreshold;
    }
}
