/*
 * Holds searcher settings read from XML: three string attributes, a list of join keys given as
 * repeated join elements, and a list of properties nested inside a properties wrapper element. The
 * list getters create the list on first call and return the field itself, so callers add to the
 * model through them. The isSet checks never create a list and report only non-empty ones.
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
 * The searchers of an index: where they run, how many rows, joins and settings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "indexSearchersModel")
public class IndexSearchersModel extends ModelBean {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "nodeset")
    private String nodeset;

    @XmlAttribute(name = "rows")
    private String rows;

    @XmlAttribute(name = "defaultJoinMode")
    private String defaultJoinMode;

    /**
     * Each join child element becomes one JoinKeyModel, in document order; with no join elements
     * the field stays null.
     */
    @XmlElement(name = "join")
    private List<JoinKeyModel> join;

    @XmlElementWrapper(name = "properties")
    @XmlElement(name = "property")
    private List<IndexProperty> properties;

    public String getNodeset() {
        return nodeset;
    }

    public String getRows() {
        return rows;
    }

    public boolean isSetRows() {
        return rows != null;
    }

    public String getDefaultJoinMode() {
        return defaultJoinMode;
    }

    /** @return the live list, made on first use */
    public List<JoinKeyModel> getJoin() {
        if (join == null) {
            join = new ArrayList<JoinKeyModel>();
        }
        return join;
    }

    public boolean isSetJoin() {
        // An empty list counts as not set, so calling getJoin alone, which creates an empty list,
        // leaves this false.
        return join != null && !join.isEmpty();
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
}
