/*
 * Root XML element relevancyFeatureSet, a SystemFeature holding one mixed list of boost features
 * in document order. JAXB picks the class of each entry from its element name. Callers therefore
 * get Object items and must test each type with instanceof to reach FieldBoostFeatureType,
 * CategoryBoostFeatureType, TermBoostFeatureType or PhraseBoostFeatureType.
 */
package com.bradato.configuration.features.core;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.SystemFeature;

/**
 * A set of relevancy features: field, category, term and phrase boosts.
 */
@XmlRootElement(name = "relevancyFeatureSet")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "relevancyFeatureSetConfig")
public class RelevancyFeatureSetConfig extends SystemFeature {

    private static final long serialVersionUID = 1L;

    /**
     * An element name not listed here is not bound into the list, so a new boost kind needs its
     * own entry mapping its name to its class.
     */
    @XmlElements({
        @XmlElement(name = "fieldBoost", type = FieldBoostFeatureType.class),
        @XmlElement(name = "categoryBoost", type = CategoryBoostFeatureType.class),
        @XmlElement(name = "termBoost", type = TermBoostFeatureType.class),
        @XmlElement(name = "phraseBoost", type = PhraseBoostFeatureType.class)
    })
    private List<Object> features;

    /** @return the live list, made on first use */
    public List<Object> getFeatures() {
        if (features == null) {
            features = new ArrayList<Object>();
        }
        return features;
    }
}
