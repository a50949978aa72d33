/*
 * Root XML element relevancyModel, a SystemFeature whose content is repeated feature elements,
 * each bound to a RelevancyFeatureWeight in document order. getFeature creates the list on first
 * call and returns the field itself. isSetFeature is true only for a non-empty list, so a model
 * with no feature elements reads as unset.
 */
package com.bradato.configuration.features.core;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.SystemFeature;

/**
 * A relevancy model feature: the weights of its relevancy features.
 */
@XmlRootElement(name = "relevancyModel")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "relevancyModelConfig")
public class RelevancyModelConfig extends SystemFeature {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "feature")
    private List<RelevancyFeatureWeight> feature;

    /** @return the live list, made on first use */
    public List<RelevancyFeatureWeight> getFeature() {
        if (feature == null) {
            feature = new ArrayList<RelevancyFeatureWeight>();
        }
        return feature;
    }

    public boolean isSetFeature() {
        return feature != null && !feature.isEmpty();
    }
}
