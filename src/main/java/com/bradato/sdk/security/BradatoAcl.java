/*
 * Keeps two insertion-ordered sets of principal keys, one allowed and one denied, filled through
 * allow and deny and read back through read-only views.
 */
package com.bradato.sdk.security;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The access control list of a document: the principals allowed to see it and those denied.
 */
public class BradatoAcl implements Serializable {

    private static final long serialVersionUID = -4128419526880339372L;

    private final LinkedHashSet<BradatoPrincipalKey> allowed = new LinkedHashSet<BradatoPrincipalKey>();
    private final LinkedHashSet<BradatoPrincipalKey> denied = new LinkedHashSet<BradatoPrincipalKey>();

    public void allow(BradatoPrincipalKey key) {
        allowed.add(key);
    }

    public void deny(BradatoPrincipalKey key) {
        denied.add(key);
    }

    /**
     * The view is not a copy, so later allow calls show through it. Nothing here removes a key
     * from the other set, so a key can be in both.
     */
    public Set<BradatoPrincipalKey> getAllowed() {
        return Collections.unmodifiableSet(allowed);
    }

    public Set<BradatoPrincipalKey> getDenied() {
        return Collections.unmodifiableSet(denied);
    }
}
