/*
 * Carries two optional string attributes, size and diskCacheSize, which JAXB binds from XML
 * through the fields. Each getter returns the raw text, and each isSet check tells an absent
 * attribute (null) from a given one.
 */
package com.bradato.configuration.features.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.ModelBean;

/**
 * The memory of the index processes: the process size (e.g. 2g) and the HDFS block cache.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "indexMemory")
public class IndexMemory extends ModelBean {

    private static final long serialVersionUID = 1L;

    /**
     * Kept as unparsed text, so no unit handling happens here, and a missing attribute leaves
     * null.
     */
    @XmlAttribute(name = "size")
    private String size;

    @XmlAttribute(name = "diskCacheSize")
    private String diskCacheSize;

    public String getSize() {
        return size;
    }

    public boolean isSetSize() {
        return size != null;
    }

    public String getDiskCacheSize() {
        return diskCacheSize;
    }

    public boolean isSetDiskCacheSize() {
        return diskCacheSize != null;
    }
}
