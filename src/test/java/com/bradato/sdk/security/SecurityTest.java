/*
 * Tests principal identity and cloning, and turning a principal into an ingest document with its
 * type, roles and realm as fields.
 */
package com.bradato.sdk.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradato.sdk.ingest.IngestDocument;

import org.junit.Test;

public class SecurityTest {

    @Test
    public void principalsAreEqualByKeyAndClonesHaveTheirOwnRoles() {
        BradatoPrincipal p = new BradatoPrincipal("realm", "jdoe", "John", BradatoPrincipal.PrincipalType.USER);
        BradatoPrincipal same = new BradatoPrincipal(new BradatoPrincipalKey("realm", "jdoe"), "Other", BradatoPrincipal.PrincipalType.USER);
        // Equality and hash depend only on realm and id, so the differing display names don't
        // matter.
        assertEquals(p, same);
        assertEquals(p.hashCode(), same.hashCode());
        p.addRole(new BradatoRole("user"));
        // The clone gets its own role collection: adding "admin" to it leaves p with one role.
        BradatoPrincipal copy = p.clone();
        copy.addRole(new BradatoRole("admin"));
        assertEquals(1, p.getRoles().size());
        assertEquals(2, copy.getRoles().size());
        assertFalse(BradatoPrincipal.ANONYMOUS_USER.getRoles().contains(new BradatoRole("admin")));
    }

    @Test
    public void principalDocumentIsKeyedByIdAtRealm() {
        BradatoPrincipal p = new BradatoPrincipal("realm", "jdoe", "John", BradatoPrincipal.PrincipalType.GROUP);
        p.addRole(new BradatoRole("readers"));
        IngestDocument doc = SecurityUtils.createIngestDocument(p);
        // The document id joins the id and realm with "@", and the principal type is stored as the
        // enum name.
        assertEquals("jdoe@realm", doc.getId());
        assertEquals("GROUP", doc.getFirstValue(SecurityUtils.FIELD_PRINCIPAL_TYPE).stringValue());
        assertEquals("readers", doc.getFirstValue(SecurityUtils.FIELD_ROLES).stringValue());
        assertTrue(doc.containsField(SecurityUtils.FIELD_REALM));
    }
}
