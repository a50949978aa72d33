/*
 * A menu entry bound by JAXB under the XML type name menuEntry. It holds name, label, path and uri
 * strings and an optional Boolean blank flag. Every field is read-only, and the strings stay null
 * when their attributes are absent.
 */
package com.bradato.configuration.features.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.ModelBean;

/**
 * An admin menu entry of a web application.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "menuEntry")
public class MenuEntryModel extends ModelBean {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "label")
    private String label;

    @XmlAttribute(name = "path")
    private String path;

    @XmlAttribute(name = "uri")
    private String uri;

    @XmlAttribute(name = "blank")
    private Boolean blank;

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getPath() {
        return path;
    }

    public String getUri() {
        return uri;
    }

    /**
     * An absent attribute and an explicit false both give false here; isSetBlank tells whether the
     * attribute was written at all.
     */
    public boolean isBlank() {
        return blank != null && blank;
    }

    public boolean isSetBlank() {
        return blank != null;
    }
}
