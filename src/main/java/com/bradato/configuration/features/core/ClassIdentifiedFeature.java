/*
 * Carries the name of the class that applies this feature, read from the class attribute, along
 * with the name, enabled flag and dependency lists inherited from SystemFeature;
 * FeaturePostProcessor extends it with metadata.
 */
package com.bradato.configuration.features.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.SystemFeature;

/**
 * A feature applied by the ConfigurationModifier class it names.
 */
@XmlRootElement(name = "feature")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "classIdentifiedFeature")
public class ClassIdentifiedFeature extends SystemFeature {

    private static final long serialVersionUID = 1L;

    /**
     * Named clazz because class is a Java keyword; the XML attribute is still class.
     */
    @XmlAttribute(name = "class")
    private String clazz;

    public String getClazz() {
        return clazz;
    }
}
