/*
 * Holds one segment's count, minScore and maxScore attributes. Unlike the read-only models beside
 * it, each value has a setter and an isSet test, so code can build or change segments as well as
 * read them.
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
 * A segment of a score table: count values spread between a minimum and a maximum score.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "scoreTableSegment")
public class ScoreTableSegment extends ModelBean {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "count")
    private BigInteger count;

    /**
     * minScore and maxScore are BigDecimal, whose equals counts the scale, so 1.0 and 1.00 differ
     * under equals but match under compareTo.
     */
    @XmlAttribute(name = "minScore")
    private BigDecimal minScore;

    @XmlAttribute(name = "maxScore")
    private BigDecimal maxScore;

    public BigInteger getCount() {
        return count;
    }

    public void setCount(BigInteger count) {
        this.count = count;
    }

    /**
     * True once the attribute was read or set to a non-null value; setCount(null) makes it false
     * again.
     */
    public boolean isSetCount() {
        return count != null;
    }

    public BigDecimal getMinScore() {
        return minScore;
    }

    public void setMinScore(BigDecimal minScore) {
        this.minScore = minScore;
    }

    public boolean isSetMinScore() {
        return minScore != null;
    }

    public BigDecimal getMaxScore() {
        return maxScore;
    }

    public void setMaxScore(BigDecimal maxScore) {
        this.maxScore = maxScore;
    }

    public boolean isSetMaxScore() {
        return maxScore != null;
    }
}
