/*
 * Holds the segment elements of a score table as a list that JAXB fills through the field.
 */
package com.bradato.configuration.features.core;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.ModelBean;

/**
 * A score table made of segments.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "scoreTableModel")
public class ScoreTableModel extends ModelBean {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "segment")
    private List<ScoreTableSegment> segment;

    /** @return the live list, made on first use */
    public List<ScoreTableSegment> getSegment() {
        // A table with no segment elements leaves the field null; creating the list here lets
        // callers add to it without a null check, and such additions change what JAXB writes back.
        if (segment == null) {
            segment = new ArrayList<ScoreTableSegment>();
        }
        return segment;
    }
}
