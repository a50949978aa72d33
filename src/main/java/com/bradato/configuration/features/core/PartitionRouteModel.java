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
 * A rule that sends documents to partitions: by the hash of a field, to the listed partitions,
 * or to all of them (broadcast), for the documents that pass its filters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "partitionRouteModel")
public class PartitionRouteModel extends ModelBean {

    private static final long serialVersionUID = 1L;

    /**
     * Field has no isSet method; callers test it for null directly.
     */
    @XmlAttribute(name = "field")
    private String field;

    /**
     * Broadcast, consistent and multiValue are text, not Boolean, so absent and given are told
     * apart by the isSet methods, and callers parse them.
     */
    @XmlAttribute(name = "broadcast")
    private String broadcast;

    @XmlAttribute(name = "consistent")
    private String consistent;

    @XmlAttribute(name = "multiValue")
    private String multiValue;

    /**
     * Filters and partitions repeat as direct <filter> and <partition> children; their order in
     * the document is kept in the lists.
     */
    @XmlElement(name = "filter")
    private List<PartitionRouteFilterModel> filter;

    @XmlElement(name = "partition")
    private List<PartitionRouteIndexModel> partition;

    public String getField() {
        return field;
    }

    public String getBroadcast() {
        return broadcast;
    }

    public boolean isSetBroadcast() {
        return broadcast != null;
    }

    public String getConsistent() {
        return consistent;
    }

    public boolean isSetConsistent() {
        return consistent != null;
    }

    public String getMultiValue() {
        return multiValue;
    }

    public boolean isSetMultiValue() {
        return multiValue != null;
    }

    /** @return the live list, made on first use */
    public List<PartitionRouteFilterModel> getFilter() {
        if (filter == null) {
            filter = new ArrayList<PartitionRouteFilterModel>();
        }
        return filter;
    }

    /**
     * Empty counts as unset, so getFilter's lazily made list leaves this false until an entry is
     * added.
     */
    public boolean isSetFilter() {
        return filter != null && !filter.isEmpty();
    }

    /** @return the live list, made on first use */
    public List<PartitionRouteIndexModel> getPartition() {
        if (partition == null) {
            partition = new ArrayList<PartitionRouteIndexModel>();
        }
        return partition;
    }

    public boolean isSetPartition() {
        return partition != null && !partition.isEmpty();
    }
}
