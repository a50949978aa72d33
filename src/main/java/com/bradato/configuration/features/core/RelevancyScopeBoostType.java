/*
 * Holds, as read from XML, a scope's name together with a boost and a completeness. Each value is
 * an XML attribute that JAXB writes straight into the private fields; there are no setters, so the
 * values come only from unmarshalling.
 */
package com.bradato.configuration.features.core;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.ModelBean;

/**
 * The boost of a phrase match in a scope, and the completeness it needs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "relevancyScopeBoostType")
public class RelevancyScopeBoostType extends ModelBean {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "name")
    private String name;

    /**
     * Null when the attribute is absent; as a BigInteger it has no overflow bound.
     */
    @XmlAttribute(name = "boost")
    private BigInteger boost;

    @XmlAttribute(name = "completeness")
    private BigInteger completeness;

    public String getName() {
        return name;
    }

    public BigInteger getBoost() {
        return boost;
    }

    public BigInteger getCompleteness() {
        return completeness;
    }
}
