/*
 * Describes a term boost: its name, its target field, an optional scoreMode and weight, and a list
 * of source fields, read by JAXB into the fields. The isSet tests tell absent optional values from
 * present ones.
 */
package com.bradato.configuration.features.core;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.ModelBean;

/**
 * A relevancy feature that boosts documents whose field holds the query terms.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "termBoostFeatureType")
public class TermBoostFeatureType extends ModelBean {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "field")
    private String field;

    @XmlAttribute(name = "scoreMode")
    private String scoreMode;

    /**
     * The weight stays as text; nothing here parses it, and isSetWeight is the way to tell an
     * absent attribute from one that was given.
     */
    @XmlAttribute(name = "weight")
    private String weight;

    @XmlElement(name = "sourceField")
    private List<RelevancySourceFieldType> sourceField;

    public String getName() {
        return name;
    }

    public String getField() {
        return field;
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
     * Counts an empty list as unset, so calling getSourceField first, which creates an empty list,
     * does not turn this to true; one source field element does.
     */
    public boolean isSetSourceField() {
        return sourceField != null && !sourceField.isEmpty();
    }
}
