package com.bradato.app.config;

import java.net.URI;

/**
 * Common part of the named objects a configuration is made of (workflows, components and the
 * references inside workflows): name, description, where it was defined and its flags.
 * <p>
 * Equality covers every field, including the source URI; the hash code only covers the name, so
 * objects can stay in hashed collections while their other fields are edited.
 */
public abstract class ConfigurationObject implements Cloneable {
    /**
     * Part of the hash code, so renaming an object that sits in a HashSet or is a HashMap key
     * leaves it in the wrong bucket. Remove it, rename it, then add it back.
     */
    private String name;
    private String description;
    private URI sourceUri;
    /**
     * New objects count as enabled and generated until a setter says otherwise.
     */
    private boolean enabled = true;
    private boolean generated = true;

    protected ConfigurationObject() {
    }

    protected ConfigurationObject(String name) {
        this.name = name;
    }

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

    /** @return the configuration file this object was read from, or null if it was made in code */
    public URI getSourceUri() {
        return sourceUri;
    }

    public void setSourceUri(URI uri) {
        this.sourceUri = uri;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** @return true if the object was created by the system rather than read from a file */
    public boolean isGenerated() {
        return generated;
    }

    public void setGenerated(boolean generated) {
        this.generated = generated;
    }

    /** @return the description followed by the source file, for display */
    public String getDescriptionAndSourceUri() {
        StringBuilder sb = new StringBuilder();
        if (getDescription() != null) {
            sb.append(getDescription());
        }
        if (getSourceUri() != null) {
            // Example: description "Indexer" and source file:/conf/app.xml give "Indexer (defined
            // in file:/conf/app.xml)"; with neither, the result is empty.
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append("(defined in ").append(getSourceUri()).append(')');
        }
        return sb.toString();
    }

    @Override
    public ConfigurationObject clone() {
        try {
            // Shallow copy: subclasses holding mutable collections must copy them in their own
            // clone. The exception cannot occur, since this class implements Cloneable.
            return (ConfigurationObject) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int hashCode() {
        String n = getName();
        return n == null ? 0 : n.hashCode();
    }

    /**
     * Compares the fields common to all configuration objects through their getters, so that
     * wrappers which forward to another object compare like the object they wrap.
     */
    protected boolean baseEquals(ConfigurationObject other) {
        return eq(getName(), other.getName())
            && eq(getDescription(), other.getDescription())
            && eq(getSourceUri(), other.getSourceUri())
            && isEnabled() == other.isEnabled()
            && isGenerated() == other.isGenerated();
    }

    protected static boolean eq(Object a, Object b) {
        // Null-safe equality: two nulls are equal, and null never equals a value.
        return a == null ? b == null : a.equals(b);
    }
}
