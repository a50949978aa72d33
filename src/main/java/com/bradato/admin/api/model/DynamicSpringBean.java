package com.bradato.admin.api.model;

import com.bradato.sdk.util.BaseTypesMap;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A Spring bean added while the node runs and kept in a file so that it is loaded again at the
 * next start: its name, class, scope and property values.
 */
@XmlRootElement
public class DynamicSpringBean {
    /**
     * JAXB binds this through the implicit no-argument constructor and the getter/setter pairs. A
     * new field needs both.
     */
    private String name;
    private String className;
    /**
     * Used when the persisted bean has no scope.
     */
    private String scope = "singleton";
    /**
     * Starts empty. setProperties can replace it with null.
     */
    private BaseTypesMap<String, Object> properties = new BaseTypesMap<String, Object>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /** @return the Spring scope, "singleton" unless set */
    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    /** @return the property values by property name */
    public BaseTypesMap<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(BaseTypesMap<String, Object> properties) {
        this.properties = properties;
    }
}
