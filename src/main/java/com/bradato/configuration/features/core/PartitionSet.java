/*
 * Holds partition settings read from XML: size and loadFactor as optional strings, and a list of
 * PartitionRouteModel entries nested as route elements inside a routes wrapper element. The isSet
 * methods detect absent attributes and an empty route list. getRoutes creates the list on first
 * call and returns the field, so adding routes changes the model.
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
 * The partitions of an index: how many, how many processes load each, and the routes to them.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "partitionSet")
public class PartitionSet extends ModelBean {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "size")
    private String size;

    @XmlAttribute(name = "loadFactor")
    private String loadFactor;

    /**
     * Route elements must sit inside a routes element; route elements placed directly under the
     * partition set element do not bind to this list.
     */
    @XmlElementWrapper(name = "routes")
    @XmlElement(name = "route")
    private List<PartitionRouteModel> routes;

    public String getSize() {
        return size;
    }

    public boolean isSetSize() {
        return size != null;
    }

    public String getLoadFactor() {
        return loadFactor;
    }

    public boolean isSetLoadFactor() {
        return loadFactor != null;
    }

    /** @return the live list, made on first use */
    public List<PartitionRouteModel> getRoutes() {
        if (routes == null) {
            routes = new ArrayList<PartitionRouteModel>();
        }
        return routes;
    }

    public boolean isSetRoutes() {
        return routes != null && !routes.isEmpty();
    }
}
