/*
 * One read-only name and weight pair from XML. JAXB parses weight into a BigDecimal, so a value
 * such as 0.25 keeps its exact decimal digits. Both fields are null when their attributes are
 * absent.
 */
package com.bradato.configuration.features.core;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.ModelBean;

/**
 * The weight of a relevancy feature in a model.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "relevancyFeatureWeight")
public class RelevancyFeatureWeight extends ModelBean {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "weight")
    private BigDecimal weight;

    public String getName() {
        return name;
    }

    public BigDecimal getWeight() {
        return weight;
    }
}
