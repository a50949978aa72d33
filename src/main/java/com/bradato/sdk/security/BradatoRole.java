/*
 * Wraps a role name and bases equality and hashing on that name alone, null included, so roles
 * behave as set members by name.
 */
package com.bradato.sdk.security;

import java.io.Serializable;

/**
 * A role a principal has, by name.
 */
public class BradatoRole implements Serializable {

    private static final long serialVersionUID = 4622385018815587020L;

    private final String name;

    public BradatoRole(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // Two roles with null names are equal, and a null name hashes to 0.
        return obj instanceof BradatoRole && (name == null ? ((BradatoRole) obj).name == null : name.equals(((BradatoRole) obj).name));
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
