package com.bradato.configuration.features.base;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of the features of a configuration: a feature has an optional name, can be turned off, and
 * can name (comma separated) the features it must, or may, be applied after.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "systemFeature")
public abstract class SystemFeature extends ModelBean {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "name")
    private String name;

    /**
     * Boolean, not boolean, so an absent attribute stays null and can be told from false.
     * isEnabled reads null as true.
     */
    @XmlAttribute(name = "enabled")
    private Boolean enabled;

    /**
     * Kept as the raw comma separated string, not split here. Null when absent, which
     * isSetDependsOn reports. The optional list below works the same way.
     */
    @XmlAttribute(name = "dependsOn")
    private String dependsOn;

    @XmlAttribute(name = "optionallyDependsOn")
    private String optionallyDependsOn;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSetName() {
        return name != null;
    }

    /** @return whether the feature is applied; true when not set */
    public boolean isEnabled() {
        // Only an explicit false turns the feature off.
        return enabled == null || enabled;
    }

    public String getDependsOn() {
        return dependsOn;
    }

    public boolean isSetDependsOn() {
        return dependsOn != null;
    }

    public String getOptionallyDependsOn() {
        return optionallyDependsOn;
    }

    public boolean isSetOptionallyDependsOn() {
        return optionallyDependsOn != null;
    }
}
