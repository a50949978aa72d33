package com.bradato.configuration.features.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.SystemFeature;

/**
 * Receives content: the message and document receivers, on the node sets of the connector and
 * ingest clients (all nodes when not set), and how many connectors may run at once (10 when not set).
 */
@XmlRootElement(name = "ingestion")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ingestion")
public class Ingestion extends SystemFeature {

    private static final long serialVersionUID = 1L;

    /**
     * Fields stay null when absent, so the defaults below live only in the getters and are never
     * written back when marshalling.
     */
    @XmlAttribute(name = "connectorClientNodeset")
    private String connectorClientNodeset;

    @XmlAttribute(name = "ingestClientNodeset")
    private String ingestClientNodeset;

    @XmlAttribute(name = "maxConcurrentRunningConnectors")
    private String maxConcurrentRunningConnectors;

    /** @return the value, * when not set */
    public String getConnectorClientNodeset() {
        return connectorClientNodeset == null ? "*" : connectorClientNodeset;
    }

    /** @return the value, * when not set */
    public String getIngestClientNodeset() {
        return ingestClientNodeset == null ? "*" : ingestClientNodeset;
    }

    /** @return the value, 10 when not set */
    public String getMaxConcurrentRunningConnectors() {
        // Returned as text, like a given value; nothing here checks that it is a number.
        return maxConcurrentRunningConnectors == null ? "10" : maxConcurrentRunningConnectors;
    }
}
