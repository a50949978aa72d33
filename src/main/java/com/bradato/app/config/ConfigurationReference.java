package com.bradato.app.config;

import com.bradato.admin.api.model.config.StageType;

/**
 * The use of a component (or, for {@link StageType#SUBFLOW}, of another workflow) at one
 * position of a workflow.
 */
public class ConfigurationReference extends ConfigurationObject {
    private StageType type;

    public ConfigurationReference(String name, StageType type) {
        super(name);
        // A null type becomes STAGE.
        this.type = type == null ? StageType.STAGE : type;
    }

    public StageType getType() {
        return type;
    }

    public void setType(StageType type) {
        this.type = type;
    }

    @Override
    public ConfigurationReference clone() {
        return (ConfigurationReference) super.clone();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConfigurationReference)) {
            return false;
        }
        // Where the reference was declared does not matter: two references are the same use of
        // a component when name, type and enabled state agree.
        ConfigurationReference other = (ConfigurationReference) obj;
        return type == other.type && eq(getName(), other.getName()) && isEnabled() == other.isEnabled();
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals compares, so equal references hash alike. Renaming a
        // reference or changing its type while it sits in a hashed collection loses it there.
        return 31 * super.hashCode() + type.hashCode();
    }

    @Override
    public String toString() {
        // The type's element name, a colon, then the reference name.
        return type.getElementName() + ":" + getName();
    }
}
