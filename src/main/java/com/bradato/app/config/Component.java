package com.bradato.app.config;

import com.bradato.sdk.property.AbstractProperty;
import com.bradato.sdk.property.StringProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A component definition (template) of the component palette: its implementing class, its
 * properties and how many instances of it run. Workflows use it through
 * {@link ConfigurationReference}s of the same name.
 */
public class Component extends InputEnabledConfigurationObject {
    /** The maximum instance count of a component that sets none. */
    public static final int MAX_POSSIBLE_INSTANCES = Integer.MAX_VALUE;

    private String implementingClassName;
    private String hostingClassName;
    private String numInstances;
    /**
     * The default, Integer.MAX_VALUE, puts no practical limit on the instance count.
     */
    private int maxInstances = MAX_POSSIBLE_INSTANCES;
    private String outputUri;
    private boolean hasOutput = true;
    private LinkedHashMap<String, AbstractProperty<?>> properties = new LinkedHashMap<String, AbstractProperty<?>>();

    public Component() {
    }

    public Component(String name, String implementingClassName) {
        super(name);
        this.implementingClassName = implementingClassName;
    }

    public String getImplementingClassName() {
        return implementingClassName;
    }

    public void setImplementingClassName(String implementingClassName) {
        this.implementingClassName = implementingClassName;
    }

    /**
     * @return the class that hosts the implementing class when that class is an SDK stage rather
     *         than a platform component, or null
     */
    public String getHostingClassName() {
        return hostingClassName;
    }

    public void setHostingClassName(String hostingClassName) {
        this.hostingClassName = hostingClassName;
    }

    /** @return true if the implementing class runs inside a hosting class */
    public boolean isHostedClass() {
        return hostingClassName != null;
    }

    /** @return the number of instances as configured (it may name a property), or null */
    public String getNumInstances() {
        return numInstances;
    }

    public void setNumInstances(String numInstances) {
        this.numInstances = numInstances;
    }

    public void setNumInstances(int numInstances) {
        // Stored as decimal text, e.g. 4 becomes "4", so both setters feed the same field.
        this.numInstances = Integer.toString(numInstances);
    }

    public int getMaxInstances() {
        return maxInstances;
    }

    public void setMaxInstances(int maxInstances) {
        this.maxInstances = maxInstances;
    }

    public String getOutputUri() {
        return outputUri;
    }

    public void setOutputUri(String outputUri) {
        this.outputUri = outputUri;
    }

    /** @return false for a component that sends nothing on (such as a distributor) */
    public boolean isHasOutput() {
        return hasOutput;
    }

    public void setHasOutput(boolean hasOutput) {
        this.hasOutput = hasOutput;
    }

    /** @return the properties by name, in the order they were added */
    public Map<String, AbstractProperty<?>> getProperties() {
        return properties;
    }

    /** Adds a property, replacing one of the same name. */
    public void addProperty(AbstractProperty<?> prop) {
        // A replaced property keeps the position of the old one, because LinkedHashMap keeps the
        // insertion order when an existing key is put again.
        properties.put(prop.getName(), prop);
    }

    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    /** Sets a string property, replacing one of the same name. */
    public void setProperty(String name, String value) {
        addProperty(new StringProperty(name, value));
    }

    /** @return the value of the named property as a string, or null if it is not set */
    public String getProperty(String name) {
        AbstractProperty<?> prop = properties.get(name);
        // A property whose value is null counts as not set, so the two-argument form returns the
        // default for it.
        if (prop == null || prop.getValue() == null) {
            return null;
        }
        return String.valueOf(prop.getValue());
    }

    /** @return the value of the named property as a string, or the default if it is not set */
    public String getProperty(String name, String defaultValue) {
        String val = getProperty(name);
        return val == null ? defaultValue : val;
    }

    @Override
    public Component clone() {
        Component res = (Component) super.clone();
        // The map is copied, so adding or removing properties on the clone leaves this one
        // unchanged. The property objects themselves are shared.
        res.properties = new LinkedHashMap<String, AbstractProperty<?>>(properties);
        return res;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Component)) {
            return false;
        }
        Component other = (Component) obj;
        // Map equality ignores order, so two components with the same properties added in a
        // different order are equal.
        return inputEquals(other)
            && eq(implementingClassName, other.getImplementingClassName())
            && eq(hostingClassName, other.getHostingClassName())
            && eq(numInstances, other.getNumInstances())
            && maxInstances == other.getMaxInstances()
            && eq(outputUri, other.getOutputUri())
            && hasOutput == other.isHasOutput()
            && eq(properties, other.getProperties());
    }

    @Override
    public int hashCode() {
        // Equal components must hash alike, so the inherited hash may depend only on what equals
        // compares.
        return super.hashCode();
    }

    @Override
    public String toString() {
        return "Component[" + getName() + " class=" + implementingClassName + "]";
    }
}
