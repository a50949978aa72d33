/*
 * Describes one connector as a Java-serializable bean. Equality is by value over all eight fields,
 * but hashing uses only the name. Equal definitions always share a name, so the equals/hashCode
 * contract holds. Every field is mutable, so changing the name of a definition already placed in a
 * hash-based set or map leaves it under its old bucket, where lookups no longer find it.
 */
package com.bradato.admin.api.model;

import com.bradato.sdk.property.AbstractProperty;
import com.bradato.sdk.util.BaseTypesMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A connector: a scanner that finds content and a feeder that sends it on, each with its class and
 * properties, plus the node set it runs on and labels for grouping.
 */
public class ConnectorDefinition implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private String nodeset;
    /**
     * Starts empty and has no setter. Callers change the labels through the list getLabels
     * returns.
     */
    private List<String> labels = new ArrayList<String>();
    private String scannerClass;
    /**
     * Both property maps start empty, but their setters accept null. The null-safe eq in equals
     * covers that case.
     */
    private BaseTypesMap<String, AbstractProperty<?>> scannerProperties = new BaseTypesMap<String, AbstractProperty<?>>();
    private String feederClass;
    private BaseTypesMap<String, AbstractProperty<?>> feederProperties = new BaseTypesMap<String, AbstractProperty<?>>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** @return the node set the connector runs on, or null for the default one */
    public String getNodeset() {
        return nodeset;
    }

    public void setNodeset(String nodeset) {
        this.nodeset = nodeset;
    }

    /** @return the labels; the list itself */
    public List<String> getLabels() {
        return labels;
    }

    public String getScannerClass() {
        return scannerClass;
    }

    public void setScannerClass(String scannerClass) {
        this.scannerClass = scannerClass;
    }

    public BaseTypesMap<String, AbstractProperty<?>> getScannerProperties() {
        return scannerProperties;
    }

    public void setScannerProperties(BaseTypesMap<String, AbstractProperty<?>> scannerProperties) {
        this.scannerProperties = scannerProperties;
    }

    public String getFeederClass() {
        return feederClass;
    }

    public void setFeederClass(String feederClass) {
        this.feederClass = feederClass;
    }

    public BaseTypesMap<String, AbstractProperty<?>> getFeederProperties() {
        return feederProperties;
    }

    public void setFeederProperties(BaseTypesMap<String, AbstractProperty<?>> feederProperties) {
        this.feederProperties = feederProperties;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity shortcut, so comparing a definition with itself skips the eight field
        // comparisons.
        if (this == obj) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false here. It is true for
        // subclasses too.
        if (!(obj instanceof ConnectorDefinition)) {
            return false;
        }
        ConnectorDefinition o = (ConnectorDefinition) obj;
        // Labels are compared by List.equals, which depends on order. For example, labels [a, b]
        // and [b, a] make two definitions unequal.
        return eq(name, o.name) && eq(description, o.description) && eq(nodeset, o.nodeset) && eq(labels, o.labels)
            && eq(scannerClass, o.scannerClass) && eq(scannerProperties, o.scannerProperties)
            && eq(feederClass, o.feederClass) && eq(feederProperties, o.feederProperties);
    }

    /**
     * Null equals only null. Otherwise a's own equals decides, so the result for non-null values
     * depends on that type.
     */
    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Two definitions that differ only in scanner or feeder share a hash but stay unequal,
        // which keeps the contract. A null name hashes to 0.
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        // Shows only the name and the two classes. A null name or class prints as "null".
        return "ConnectorDefinition[" + name + " scanner=" + scannerClass + " feeder=" + feederClass + "]";
    }
}
