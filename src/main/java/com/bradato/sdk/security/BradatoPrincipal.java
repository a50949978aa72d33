/*
 * Models a user or group by its realm-scoped key, display name, type, optional password and
 * changeable role set. Equality and hashing come only from the key, so principals with the same
 * realm and id are equal even when their names or roles differ. Cloning gives a copy with its own
 * role set, while the key, name and type stay fixed and shared.
 */
package com.bradato.sdk.security;

import java.io.Serializable;
import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

/**
 * A user or group known to a security realm, with its display name, password (for the
 * administrators kept in the configuration) and roles. Principals are equal when their keys are.
 */
public class BradatoPrincipal implements Principal, Serializable, Cloneable {

    private static final long serialVersionUID = -1834436926453962434L;

    public enum PrincipalType {
        USER,
        GROUP
    }

    /** The principal of requests made without logging in. */
    public static final BradatoPrincipal ANONYMOUS_USER = new BradatoPrincipal("Anonymous", "Anonymous", "Anonymous",
            PrincipalType.USER);

    private final BradatoPrincipalKey key;
    private final String name;
    private final PrincipalType principalType;
    private String password;
    /**
     * getRoles returns this set itself, so both addRole and callers who edit the returned set
     * change this principal; setRoles copies instead.
     */
    private HashSet<BradatoRole> roles = new HashSet<BradatoRole>();

    public BradatoPrincipal(String realmId, String principalId, String name, PrincipalType principalType) {
        this(new BradatoPrincipalKey(realmId, principalId), name, principalType);
    }

    public BradatoPrincipal(BradatoPrincipalKey key, String name, PrincipalType principalType) {
        this.key = key;
        this.name = name;
        this.principalType = principalType;
    }

    public BradatoPrincipalKey getPrincipalKey() {
        return key;
    }

    public String getRealmId() {
        return key.getRealmId();
    }

    public String getPrincipalId() {
        return key.getPrincipalId();
    }

    /** The display name. */
    @Override
    public String getName() {
        return name;
    }

    /** Same as {@link #getName()}. */
    public String getPrincipalName() {
        return name;
    }

    public PrincipalType getPrincipalType() {
        return principalType;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Set<BradatoRole> getRoles() {
        return roles;
    }

    public void setRoles(Set<BradatoRole> roles) {
        // Copies the given set so later changes to the caller's set don't reach this principal.
        // Null leaves an empty set rather than null, so getRoles and addRole keep working.
        this.roles = roles == null ? new HashSet<BradatoRole>() : new HashSet<BradatoRole>(roles);
    }

    public void addRole(BradatoRole role) {
        roles.add(role);
    }

    /**
     * @return a copy whose roles can change independently
     */
    @Override
    public BradatoPrincipal clone() {
        try {
            // super.clone copies fields shallowly, so roles is replaced with a new set; without
            // that, the copy and the original would share one changeable set.
            BradatoPrincipal copy = (BradatoPrincipal) super.clone();
            copy.roles = new HashSet<BradatoRole>(roles);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BradatoPrincipal && key.equals(((BradatoPrincipal) obj).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return name + " (" + key + ", " + principalType + ")";
    }
}
