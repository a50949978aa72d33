/*
 * A single partition reference, the string attribute index, bound from XML by JAXB and also
 * settable in code. It is kept as text, so a caller parses the partition number and must handle
 * null when the attribute is absent.
 */
package com.bradato.configuration.features.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.ModelBean;

/**
 * A partition (by number) that a route sends documents to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "partitionRouteIndexModel")
public class PartitionRouteIndexModel extends ModelBean {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "index")
    private String index;

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }
}
