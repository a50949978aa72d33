/*
 * Checks ModelSecurityInfo. A setting written as a ${...} property reference reads back resolved,
 * while getOrig keeps the written text. The resolved value stays out of toString, and a clone's
 * settings are kept apart from the original's. Administrators authenticate by id or by name, but
 * only with the right password.
 */
package com.bradato.admin.api.model.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bradato.bus.PsbProperties;
import com.bradato.sdk.security.BradatoPrincipal;

import org.junit.Test;

/**
 * Security settings keep what was written next to what it means, and check administrators.
 */
public class ModelSecurityInfoTest {

    @Test
    public void settingsAreResolvedButKeptAsWritten() {
        // The nanoTime suffix gives a property name that other tests are unlikely to use.
        String prop = "test.ssl.password." + System.nanoTime();
        PsbProperties.setProperty(prop, "s3cret");
        try {
            ModelSecurityInfo info = new ModelSecurityInfo();
            info.setKeyPassword("${" + prop + "}");
            // useSSL is written as a string and read back as a boolean.
            info.setUseSSL("true");
            assertEquals("s3cret", info.getKeyPassword());
            assertEquals("${" + prop + "}", info.getOrig().getKeyPassword());
            assertTrue(info.isUseSSL());
            assertFalse(info.toString().contains("s3cret"));

            // The clone must keep its own written settings: changing its password leaves the
            // original's orig untouched.
            ModelSecurityInfo copy = info.clone();
            copy.setKeyPassword("other");
            assertEquals("${" + prop + "}", info.getOrig().getKeyPassword());
            assertEquals("other", copy.getOrig().getKeyPassword());
        } finally {
            // Clearing the property in finally leaves nothing behind when an assertion fails.
            PsbProperties.setProperty(prop, null);
        }
    }

    @Test
    public void administratorsAuthenticateByIdOrNameAndPassword() {
        ModelSecurityInfo info = new ModelSecurityInfo();
        BradatoPrincipal admin = new BradatoPrincipal("realm", "aid", "Admin", BradatoPrincipal.PrincipalType.USER);
        admin.setPassword("pw");
        info.addAdminUser(admin);
        // assertSame requires the stored principal itself, not a copy.
        assertSame(admin, info.authenticateAieAdmin("aid", "pw"));
        assertSame(admin, info.authenticateAieAdmin("Admin", "pw"));
        // A wrong or missing password yields null rather than an exception.
        assertNull(info.authenticateAieAdmin("aid", "wrong"));
        assertNull(info.authenticateAieAdmin("aid", null));
        // The added administrator also shows in the as-written settings.
        assertEquals(1, info.getOrig().getAdminUsers().size());
    }
}
