/*
 * Abstract base for norm settings, holding min, max and offset as BigInteger and boost as
 * BigDecimal, all parsed by JAXB from XML attributes. Each value is null when its attribute is
 * absent. The isSet methods let subclasses such as LengthNormModel, and their callers, tell a
 * missing value from a given one.
 */
package com.bradato.configuration.features.core;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.ModelBean;

/**
 * A length norm: field lengths from min to max are scored with an offset and a boost.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "normModel")
public abstract class NormModel extends ModelBean {

    private static final long serialVersionUID = 1L;

    /**
     * Nothing here checks that min is at most max or that any value is positive; a min of 10 with
     * a max of 5 is stored as given.
     */
    @XmlAttribute(name = "min")
    private BigInteger min;

    @XmlAttribute(name = "max")
    private BigInteger max;

    @XmlAttribute(name = "offset")
    private BigInteger offset;

    @XmlAttribute(name = "boost")
    private BigDecimal boost;

    public BigInteger getMin() {
        return min;
    }

    public boolean isSetMin() {
        return min != null;
    }

    public BigInteger getMax() {
        return max;
    }

    public boolean isSetMax() {
        return max != null;
    }

    public BigInteger getOffset() {
        return offset;
    }

    public boolean isSetOffset() {
        return offset != null;
    }

    public BigDecimal getBoost() {
        return boost;
    }

    public boolean isSetBoost() {
        return boost != null;
    }
}
