/*
 * Holds a spellCheckResubmit element: the index and spellCheckWorkflow attributes and a nested
 * where element, all set by JAXB through the fields and exposed through getters only.
 */
package com.bradato.configuration.features.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.SystemFeature;

/**
 * Resubmits a query with its spelling corrected when it finds nothing.
 */
@XmlRootElement(name = "spellCheckResubmit")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "spellCheckResubmit")
public class SpellCheckResubmit extends SystemFeature {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "index")
    private String index;

    @XmlAttribute(name = "spellCheckWorkflow")
    private String spellCheckWorkflow;

    /**
     * A nested element rather than an attribute; it is null when the where element is absent, so
     * callers need a null check.
     */
    @XmlElement(name = "where")
    private InsertionPoint where;

    public String getIndex() {
        return index;
    }

    public String getSpellCheckWorkflow() {
        return spellCheckWorkflow;
    }

    public InsertionPoint getWhere() {
        return where;
    }
}
