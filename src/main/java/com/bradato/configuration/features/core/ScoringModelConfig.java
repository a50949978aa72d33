/*
 * Maps the scoringModel element: the class and distributed attributes, four optional score tables
 * that are each a single element, and any number of lengthNorm elements, all written by JAXB into
 * the fields. The score tables have setters and isSet tests, so code may replace or drop a table
 * after reading; clazz and distributed are read-only.
 */
package com.bradato.configuration.features.core;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.SystemFeature;

/**
 * A scoring model feature: the model class (tfidf or bm25), distributed term statistics,
 * score tables and length norms.
 */
@XmlRootElement(name = "scoringModel")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "scoringModelConfig")
public class ScoringModelConfig extends SystemFeature {

    private static final long serialVersionUID = 1L;

    /**
     * Named clazz because class is a reserved word in Java; the XML attribute is still class.
     */
    @XmlAttribute(name = "class")
    private String clazz;

    /**
     * Stays as text, not a boolean, and is null when absent, which is what isSetDistributed tests.
     */
    @XmlAttribute(name = "distributed")
    private String distributed;

    @XmlElement(name = "position")
    private ScoreTableModel position;

    @XmlElement(name = "frequency")
    private ScoreTableModel frequency;

    @XmlElement(name = "orderedProximity")
    private ScoreTableModel orderedProximity;

    @XmlElement(name = "unorderedProximity")
    private ScoreTableModel unorderedProximity;

    @XmlElement(name = "lengthNorm")
    private List<LengthNormModel> lengthNorm;

    public String getClazz() {
        return clazz;
    }

    public String getDistributed() {
        return distributed;
    }

    public boolean isSetDistributed() {
        return distributed != null;
    }

    public ScoreTableModel getPosition() {
        return position;
    }

    /**
     * Passing null drops the table, after which isSetPosition is false and marshalling leaves the
     * element out.
     */
    public void setPosition(ScoreTableModel position) {
        this.position = position;
    }

    /**
     * Only tests for null: an empty position element gives a model with no segments, which still
     * counts as set.
     */
    public boolean isSetPosition() {
        return position != null;
    }

    public ScoreTableModel getFrequency() {
        return frequency;
    }

    public void setFrequency(ScoreTableModel frequency) {
        this.frequency = frequency;
    }

    public boolean isSetFrequency() {
        return frequency != null;
    }

    public ScoreTableModel getOrderedProximity() {
        return orderedProximity;
    }

    public void setOrderedProximity(ScoreTableModel orderedProximity) {
        this.orderedProximity = orderedProximity;
    }

    public boolean isSetOrderedProximity() {
        return orderedProximity != null;
    }

    public ScoreTableModel getUnorderedProximity() {
        return unorderedProximity;
    }

    public void setUnorderedProximity(ScoreTableModel unorderedProximity) {
        this.unorderedProximity = unorderedProximity;
    }

    public boolean isSetUnorderedProximity() {
        return unorderedProximity != null;
    }

    /** @return the live list, made on first use */
    public List<LengthNormModel> getLengthNorm() {
        // No isSet exists for length norms; callers check the list for emptiness, which calling
        // this getter never changes.
        if (lengthNorm == null) {
            lengthNorm = new ArrayList<LengthNormModel>();
        }
        return lengthNorm;
    }
}
