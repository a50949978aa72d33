/*
 * Tests PsbProperties expansion of ${name} references and $[...] arithmetic, conversion of values
 * to the default's type, and reading a properties stream that contains an encoded password. The
 * properties are process-wide statics, so after each test every key in KEYS is set to null.
 */
package com.bradato.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.util.security.Password;
import org.junit.After;
import org.junit.Test;

public class PsbPropertiesTest {

    /**
     * Every key a test sets must be listed here, or clear leaves it behind for later tests.
     */
    private static final String[] KEYS = { "psbtest.base", "psbtest.port", "psbtest.loop", "psbtest.flag", "psbtest.secret", "psbtest.count" };

    @After
    public void clear() {
        for (String k : KEYS) {
            PsbProperties.setProperty(k, null);
        }
    }

    @Test
    public void substitutesReferencesAndSums() {
        PsbProperties.setProperty("psbtest.base", "18000");
        // ${psbtest.base} becomes 18000, then $[18000+5] becomes 18005.
        assertEquals("http://localhost:18005/x", PsbProperties.processValue("http://localhost:$[${psbtest.base}+5]/x"));
        // Spaces are allowed and the terms go left to right: 18000 - 20 + 10 = 17990.
        assertEquals("17990", PsbProperties.processValue("$[${psbtest.base} - 20 + 10]"));
        PsbProperties.setProperty("psbtest.port", "$[${psbtest.base}*2]");
        // getProperty returns the value expanded: 18000*2 = 36000.
        assertEquals("36000", PsbProperties.getProperty("psbtest.port"));
        // an unset property stays as written, and a self reference does not loop
        assertEquals("a-${psbtest.unset}", PsbProperties.processValue("a-${psbtest.unset}"));
        PsbProperties.setProperty("psbtest.loop", "x${psbtest.loop}");
        // The self reference is expanded a limited number of times, leaving a value that begins
        // with at least "xxx".
        assertTrue(PsbProperties.getProperty("psbtest.loop").startsWith("xxx"));
        assertTrue(PsbProperties.referencesAnyProperty("${a}"));
        // Arithmetic alone does not count as a property reference.
        assertFalse(PsbProperties.referencesAnyProperty("$[1+2]"));
    }

    @Test
    public void convertsToTheTypeOfTheDefault() {
        // An unset key returns the default, typed as Integer.
        assertEquals(Integer.valueOf(7), PsbProperties.getProperty("psbtest.count", 7));
        PsbProperties.setProperty("psbtest.count", " 42 ");
        // " 42 " is trimmed before it is parsed.
        assertEquals(Integer.valueOf(42), PsbProperties.getProperty("psbtest.count", 7));
        // The same text becomes a Long when the default is long.
        assertEquals(Long.valueOf(42L), PsbProperties.getProperty("psbtest.count", 1L));
        PsbProperties.setProperty("psbtest.flag", "true");
        assertEquals(Boolean.TRUE, PsbProperties.getProperty("psbtest.flag", false));
        // The cast selects the String overload; a null default gives null.
        assertNull(PsbProperties.getProperty("psbtest.unset", (String) null));
        assertEquals(Boolean.FALSE, PsbProperties.processValue("false", true));
        // A null value gives the default.
        assertEquals(Long.valueOf(-1L), PsbProperties.processValue(null, -1L));
    }

    @Test(expected = NumberFormatException.class)
    public void refusesAValueOfTheWrongType() {
        PsbProperties.setProperty("psbtest.count", "many");
        // "many" cannot be parsed as an int, so the NumberFormatException propagates.
        PsbProperties.getProperty("psbtest.count", 7);
    }

    @Test
    public void readsPropertiesWithObfuscatedValues() throws Exception {
        String obf = Password.obfuscate("s3cret");
        String text = "psbtest.base=17100\npsbtest.secret=" + obf + "\n";
        // ISO_8859_1 matches the encoding Properties.load uses for byte streams.
        PsbProperties.readProperties(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals("17100", PsbProperties.getProperty("psbtest.base"));
        // getProperty returns the decoded password, while getEscapedProperty returns the stored
        // encoded text.
        assertEquals("s3cret", PsbProperties.getProperty("psbtest.secret"));
        assertTrue(PsbProperties.isPropertyEncrypted("psbtest.secret"));
        assertEquals(obf, PsbProperties.getEscapedProperty("psbtest.secret"));
        assertFalse(PsbProperties.isPropertyEncrypted("psbtest.base"));
    }
}
