/*
 * Turns a principal into an ingest document whose fixed field names hold its realm, id, display
 * name, type and role names.
 */
package com.bradato.sdk.security;

import com.bradato.sdk.ingest.IngestDocument;

/**
 * Helpers for feeding security information.
 */
public final class SecurityUtils {

    public static final String FIELD_REALM = "security.realm";
    public static final String FIELD_PRINCIPAL_ID = "security.principal.id";
    public static final String FIELD_PRINCIPAL_NAME = "security.principal.name";
    public static final String FIELD_PRINCIPAL_TYPE = "security.principal.type";
    public static final String FIELD_ROLES = "security.roles";

    private SecurityUtils() {
    }

    /**
     * Makes the document that describes a principal; its id is the principal's key
     * ({@code principalId@realmId}).
     */
    public static IngestDocument createIngestDocument(BradatoPrincipal principal) {
        // The id comes from the key's toString, principalId@realmId, so a null part shows up as
        // the text null.
        IngestDocument doc = new IngestDocument(principal.getPrincipalKey().toString());
        doc.setField(FIELD_REALM, principal.getRealmId());
        doc.setField(FIELD_PRINCIPAL_ID, principal.getPrincipalId());
        // Name and type are written only when present, while realm and id are passed as they are.
        if (principal.getName() != null) {
            doc.setField(FIELD_PRINCIPAL_NAME, principal.getName());
        }
        if (principal.getPrincipalType() != null) {
            doc.setField(FIELD_PRINCIPAL_TYPE, principal.getPrincipalType().name());
        }
        // Each role adds one value to the same multi-valued field, in the HashSet's iteration
        // order, which is not fixed.
        for (BradatoRole role : principal.getRoles()) {
            doc.addValue(FIELD_ROLES, role.getName());
        }
        return doc;
    }
}
