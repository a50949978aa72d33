/*
 * Holds writer settings from XML: string attributes for the nodeset, partition optimizing, commit
 * logging and the default zone name, a Boolean search flag, a properties list under a properties
 * wrapper, and repeated zone elements. Absent attributes stay null and the isSet methods expose
 * that, while isSearch turns null into true. The list getters create the list on first use and
 * return the field itself, so callers edit the model in place.
 */
package com.bradato.configuration.features.core;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.ModelBean;

/**
 * The writers of an index: where they run, whether they also search, their zones and settings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "indexWriterModel")
public class IndexWriterModel extends ModelBean {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "nodeset")
    private String nodeset;

    /**
     * Boxed so an absent attribute is null rather than false, which lets isSearch treat a missing
     * value as true; only an attribute that parses as false yields false.
     */
    @XmlAttribute(name = "search")
    private Boolean search;

    @XmlAttribute(name = "optimizePartitionsPerNode")
    private String optimizePartitionsPerNode;

    @XmlAttribute(name = "logCommits")
    private String logCommits;

    @XmlAttribute(name = "defaultZoneName")
    private String defaultZoneName;

    @XmlElementWrapper(name = "properties")
    @XmlElement(name = "property")
    private List<IndexProperty> properties;

    @XmlElement(name = "zone")
    private List<ZoneModel> zone;

    public String getNodeset() {
        return nodeset;
    }

    /** @return the value, true when not set */
    public boolean isSearch() {
        return search == null ? true : search;
    }

    public String getOptimizePartitionsPerNode() {
        return optimizePartitionsPerNode;
    }

    public boolean isSetOptimizePartitionsPerNode() {
        return optimizePartitionsPerNode != null;
    }

    public String getLogCommits() {
        return logCommits;
    }

    public boolean isSetLogCommits() {
        return logCommits != null;
    }

    public String getDefaultZoneName() {
        return defaultZoneName;
    }

    /**
     * This is the one setter in the class. Passing null makes isSetDefaultZoneName false again.
     */
    public void setDefaultZoneName(String defaultZoneName) {
        this.defaultZoneName = defaultZoneName;
    }

    public boolean isSetDefaultZoneName() {
        return defaultZoneName != null;
    }

    /** @return the live list, made on first use */
    public List<IndexProperty> getProperties() {
        if (properties == null) {
            properties = new ArrayList<IndexProperty>();
        }
        return properties;
    }

    public boolean isSetProperties() {
        return properties != null && !properties.isEmpty();
    }

    /** @return the live list, made on first use */
    public List<ZoneModel> getZone() {
        if (zone == null) {
            zone = new ArrayList<ZoneModel>();
        }
        return zone;
    }
}
