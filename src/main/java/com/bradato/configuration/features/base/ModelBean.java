package com.bradato.configuration.features.base;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Base of the feature models: two models are equal when they are of the same class and all their
 * fields are equal, so a configuration read again compares equal to the one before.
 */
@XmlTransient
public abstract class ModelBean implements Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean equals(Object obj) {
        // Exact class match, not instanceof, so a subclass never equals its parent even when the
        // shared fields match. Every non-static, non-transient field is compared, inherited ones
        // too.
        return obj != null && obj.getClass() == getClass() && EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        // Reflective like equals, so equal models hash alike. Changing a field of a model held in
        // a hash set or map makes it unfindable there.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
