package com.bradato.configuration.features.core;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.PropertyType;

/**
 * A feature applied after all others, by the class it names, with metadata for that class.
 */
@XmlRootElement(name = "featurePostProcessor")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "featurePostProcessor")
public class FeaturePostProcessor extends ClassIdentifiedFeature {

    private static final long serialVersionUID = 1L;

    /**
     * No wrapper element: each metadata element is one name and value pair directly under the
     * feature.
     */
    @XmlElement(name = "metadata")
    private List<PropertyType> metadata;

    /** @return the live list, made on first use */
    public List<PropertyType> getMetadata() {
        if (metadata == null) {
            metadata = new ArrayList<PropertyType>();
        }
        return metadata;
    }

    public boolean isSetMetadata() {
        // An empty list counts as not set, the same as one never created.
        return metadata != null && !metadata.isEmpty();
    }
}
