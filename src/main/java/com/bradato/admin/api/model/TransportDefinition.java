/*
 * Pairs a transport class with its property list. The list is never null, because a null argument
 * becomes an empty list. Equality needs the same Class object and an equal list, while hashing
 * uses only the class.
 */
package com.bradato.admin.api.model;

import com.bradato.bus.transport.Transport;
import com.bradato.sdk.property.AbstractProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A transport of a configuration: its class and the properties it is set up with.
 */
public class TransportDefinition {
    /**
     * A Class is compared by identity in equals, so the same class name loaded by two class
     * loaders gives unequal definitions.
     */
    private final Class<? extends Transport<?, ?>> transportClass;
    private final List<AbstractProperty<?>> properties;

    public TransportDefinition(Class<? extends Transport<?, ?>> transportClass, List<AbstractProperty<?>> properties) {
        this.transportClass = transportClass;
        // The given list is kept as is, not copied, so later changes by the caller show through
        // getProperties and affect equals.
        this.properties = properties == null ? new ArrayList<AbstractProperty<?>>() : properties;
    }

    public Class<? extends Transport<?, ?>> getTransportClass() {
        return transportClass;
    }

    /** @return the properties; the list itself */
    public List<AbstractProperty<?>> getProperties() {
        return properties;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof rejects null, so no separate null check is needed.
        if (!(obj instanceof TransportDefinition)) {
            return false;
        }
        TransportDefinition other = (TransportDefinition) obj;
        // properties.equals follows List rules and is order-sensitive: the same properties in
        // another order are unequal.
        return transportClass == other.transportClass && properties.equals(other.properties);
    }

    @Override
    public int hashCode() {
        // Uses the class only. Equal definitions share the same class object, so they always hash
        // alike.
        return transportClass == null ? 0 : transportClass.hashCode();
    }

    @Override
    public String toString() {
        return "TransportDefinition[" + (transportClass == null ? null : transportClass.getName()) + " " + properties + "]";
    }
}
