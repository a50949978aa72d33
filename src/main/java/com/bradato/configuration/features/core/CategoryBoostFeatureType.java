/*
 * Binds one category boost entry, its name and field expression, from the attributes of the same
 * names. JAXB fills the fields directly, and ModelBean's reflective equality makes two entries
 * equal only when both strings match.
 */
package com.bradato.configuration.features.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.ModelBean;

/**
 * A relevancy feature that boosts by the category values of a field expression.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "categoryBoostFeatureType")
public class CategoryBoostFeatureType extends ModelBean {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "name")
    private String name;

    /**
     * Null when the attribute is absent; the getter returns it as is.
     */
    @XmlAttribute(name = "field")
    private String field;

    public String getName() {
        return name;
    }

    public String getField() {
        return field;
    }
}
