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
 * A zone of the index: documents routed to it are kept apart, with settings of their own.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "zoneModel")
public class ZoneModel extends ModelBean {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "namespace")
    private String namespace;

    /**
     * The property elements sit inside one properties wrapper element, while route elements repeat
     * directly under the zone.
     */
    @XmlElementWrapper(name = "properties")
    @XmlElement(name = "property")
    private List<IndexProperty> properties;

    @XmlElement(name = "route")
    private List<ZoneRouteModel> route;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    /** @return the live list, made on first use */
    public List<IndexProperty> getProperties() {
        // Made on first use; with no properties wrapper the list comes back empty, never null, and
        // additions stay in this zone.
        if (properties == null) {
            properties = new ArrayList<IndexProperty>();
        }
        return properties;
    }

    /** @return the live list, made on first use */
    public List<ZoneRouteModel> getRoute() {
        if (route == null) {
            route = new ArrayList<ZoneRouteModel>();
        }
        return route;
    }
}
