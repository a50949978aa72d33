/*
 * Binds the web application deployment feature from XML: attributes for node set, context path,
 * directory, authentication flag and provider reference, a repeated role element and a wrapped
 * list of menu entries. JAXB writes the fields directly, so callers only read them. The two lists
 * are created by their getters on first use and returned live, so adding to them changes the
 * model. Equality and hashing come from ModelBean and cover every field, lists included.
 */
package com.bradato.configuration.features.core;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.ModelBean;
import com.bradato.configuration.features.base.SystemFeature;

/**
 * Deploys a web application on a node set: its directory, context path, authentication, the roles
 * allowed in and its admin menu entries.
 */
@XmlRootElement(name = "deployWebapp")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deployWebapp")
public class DeployWebapp extends SystemFeature {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "nodeset")
    private String nodeset;

    @XmlAttribute(name = "contextPath")
    private String contextPath;

    @XmlAttribute(name = "directory")
    private String directory;

    /**
     * Kept as raw text, not a Boolean, so no default is applied here; an absent attribute reads as
     * null.
     */
    @XmlAttribute(name = "requiresAuthentication")
    private String requiresAuthentication;

    @XmlAttribute(name = "authenticationProviderRef")
    private String authenticationProviderRef;

    /**
     * Each role element maps to one list entry, in document order, with no wrapper element around
     * them.
     */
    @XmlElement(name = "role")
    private List<Role> role;

    /**
     * Entries sit inside one menuEntries wrapper; without it the field stays null until
     * getMenuEntries is called.
     */
    @XmlElementWrapper(name = "menuEntries")
    @XmlElement(name = "menuEntry")
    private List<MenuEntryModel> menuEntries;

    public String getNodeset() {
        return nodeset;
    }

    public String getContextPath() {
        return contextPath;
    }

    public String getDirectory() {
        return directory;
    }

    public String getRequiresAuthentication() {
        return requiresAuthentication;
    }

    public String getAuthenticationProviderRef() {
        return authenticationProviderRef;
    }

    public boolean isSetAuthenticationProviderRef() {
        return authenticationProviderRef != null;
    }

    /** @return the live list, made on first use */
    public List<Role> getRole() {
        // Turning a null field into an empty list here changes what ModelBean's equals and
        // hashCode see, since a null field and an empty list do not compare equal.
        if (role == null) {
            role = new ArrayList<Role>();
        }
        return role;
    }

    public boolean isSetRole() {
        // An empty list counts as not set, the same as a missing one.
        return role != null && !role.isEmpty();
    }

    /** @return the live list, made on first use */
    public List<MenuEntryModel> getMenuEntries() {
        // Same lazy creation as getRole; there is no isSet check for menu entries.
        if (menuEntries == null) {
            menuEntries = new ArrayList<MenuEntryModel>();
        }
        return menuEntries;
    }

    /**
     * A role allowed to use the web application.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "role")
    public static class Role extends ModelBean {

        private static final long serialVersionUID = 1L;

        @XmlAttribute(name = "name")
        private String name;

        public String getName() {
            return name;
        }
    }
}
