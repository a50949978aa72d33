/*
 * One entry of the join list in IndexSearchersModel, holding the primary, foreign and mode
 * attributes as read-only strings from XML. An attribute left out of the element stays null, and
 * no default is applied.
 */
package com.bradato.configuration.features.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.ModelBean;

/**
 * A join between a primary and a foreign key field, with its join mode.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "joinKeyModel")
public class JoinKeyModel extends ModelBean {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "primary")
    private String primary;

    @XmlAttribute(name = "foreign")
    private String foreign;

    /**
     * mode belongs to each join and is separate from the defaultJoinMode attribute of
     * IndexSearchersModel; nothing here merges the two.
     */
    @XmlAttribute(name = "mode")
    private String mode;

    public String getPrimary() {
        return primary;
    }

    public String getForeign() {
        return foreign;
    }

    public String getMode() {
        return mode;
    }
}
