/*
 * Holds the realm id and the principal id that together identify a principal, and compares keys by
 * value on both parts, allowing nulls.
 */
package com.bradato.sdk.security;

import java.io.Serializable;

/**
 * Identifies a principal: its id within a security realm. Written as {@code principalId@realmId}.
 */
public class BradatoPrincipalKey implements Serializable {

    private static final long serialVersionUID = -5398826493617330447L;

    private final String realmId;
    private final String principalId;

    public BradatoPrincipalKey(String realmId, String principalId) {
        this.realmId = realmId;
        this.principalId = principalId;
    }

    public String getRealmId() {
        return realmId;
    }

    public String getPrincipalId() {
        return principalId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BradatoPrincipalKey)) {
            return false;
        }
        BradatoPrincipalKey o = (BradatoPrincipalKey) obj;
        // Either part may be null, and two nulls match, so a key with no realm equals another key
        // with no realm and the same id.
        return (realmId == null ? o.realmId == null : realmId.equals(o.realmId))
                && (principalId == null ? o.principalId == null : principalId.equals(o.principalId));
    }

    @Override
    public int hashCode() {
        // Computes realmHash * 31 + idHash, with 0 for a null part, so equal keys get equal
        // hashes.
        return (realmId == null ? 0 : realmId.hashCode()) * 31 + (principalId == null ? 0 : principalId.hashCode());
    }

    @Override
    public String toString() {
        return principalId + "@" + realmId;
    }
}
