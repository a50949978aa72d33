/*
 * Holds one phrase boost entry: name, field, scope, scoreMode and weight as strings, ordered and
 * completeness flags, distance and minimum as BigInteger, and repeated sourceField and scopeBoost
 * child elements. Boxed fields stay null when absent, and the getters apply defaults: ordered
 * true, distance 0, minimum 2, completeness false. Lists are created on first get and returned
 * live, and the isSet checks count only non-empty lists.
 */
package com.bradato.configuration.features.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.ModelBean;

/**
 * A relevancy feature that boosts documents whose field holds the query as a phrase.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "phraseBoostFeatureType")
public class PhraseBoostFeatureType extends ModelBean {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "field")
    private String field;

    /**
     * The boxed types keep absent and given values apart in the fields, but the getters hide that
     * difference. With no isSetOrdered, nothing here tells an omitted ordered from an explicit
     * true.
     */
    @XmlAttribute(name = "ordered")
    private Boolean ordered;

    @XmlAttribute(name = "distance")
    private BigInteger distance;

    @XmlAttribute(name = "minimum")
    private BigInteger minimum;

    @XmlAttribute(name = "completeness")
    private Boolean completeness;

    @XmlAttribute(name = "scope")
    private String scope;

    @XmlAttribute(name = "scoreMode")
    private String scoreMode;

    /**
     * Kept as text, unlike the BigDecimal weight of RelevancyFeatureWeight, so a caller parses it
     * and checks isSetWeight first.
     */
    @XmlAttribute(name = "weight")
    private String weight;

    @XmlElement(name = "sourceField")
    private List<RelevancySourceFieldType> sourceField;

    @XmlElement(name = "scopeBoost")
    private List<RelevancyScopeBoostType> scopeBoost;

    public String getName() {
        return name;
    }

    public String getField() {
        return field;
    }

    /** @return the value, true when not set */
    public boolean isOrdered() {
        return ordered == null ? true : ordered;
    }

    /** @return the value, BigInteger.ZERO when not set */
    public BigInteger getDistance() {
        return distance == null ? BigInteger.ZERO : distance;
    }

    /** @return the value, BigInteger.valueOf(2) when not set */
    public BigInteger getMinimum() {
        return minimum == null ? BigInteger.valueOf(2) : minimum;
    }

    /** @return the value, false when not set */
    public boolean isCompleteness() {
        return completeness == null ? false : completeness;
    }

    /**
     * scope has no isSet check and no default, so null from getScope is the only sign it was
     * omitted.
     */
    public String getScope() {
        return scope;
    }

    public String getScoreMode() {
        return scoreMode;
    }

    public boolean isSetScoreMode() {
        return scoreMode != null;
    }

    public String getWeight() {
        return weight;
    }

    public boolean isSetWeight() {
        return weight != null;
    }

    /** @return the live list, made on first use */
    public List<RelevancySourceFieldType> getSourceField() {
        if (sourceField == null) {
            sourceField = new ArrayList<RelevancySourceFieldType>();
        }
        return sourceField;
    }

    /**
     * Calling getSourceField first leaves this false until an entry is added, since an empty list
     * counts as unset.
     */
    public boolean isSetSourceField() {
        return sourceField != null && !sourceField.isEmpty();
    }

    /** @return the live list, made on first use */
    public List<RelevancyScopeBoostType> getScopeBoost() {
        if (scopeBoost == null) {
            scopeBoost = new ArrayList<RelevancyScopeBoostType>();
        }
        return scopeBoost;
    }

    public boolean isSetScopeBoost() {
        return scopeBoost != null && !scopeBoost.isEmpty();
    }
}
