/*
 * Tests on ComponentPalette. put refuses to replace a definition unless told to override. A
 * definition takes the name it is put under. getInstance maps numbered instance names such as
 * parser-12 back to the parser definition, while getTemplate does not. clone copies definitions
 * deeply enough that properties and input URIs changed in the copy stay out of the original.
 */
package com.bradato.app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.bradato.sdk.BradatoException;

import org.junit.Test;

/**
 * The component palette: overriding rules, instance names, copies.
 */
public class ComponentPaletteTest {

    @Test
    public void aDefinitionIsReplacedOnlyWhenOverridden() throws Exception {
        ComponentPalette p = new ComponentPalette();
        Component first = new Component("parser", "com.example.Parser");
        // The third argument false means no override, so a second put under the same name has to
        // fail.
        p.put("parser", first, false);
        try {
            p.put("parser", new Component("parser", "com.example.Other"), false);
            fail("a definition was silently replaced");
        } catch (BradatoException expected) {
            // The refused put left the first definition in place.
            assertSame(first, p.getTemplate("parser"));
        }
        Component second = new Component("parser", "com.example.Other");
        p.put("parser", second, true);
        assertSame(second, p.getTemplate("parser"));
        // The four-argument form, with its last flag true, replaces the existing definition as
        // well.
        p.put("parser", first, false, true);
        assertSame(first, p.getTemplate("parser"));
    }

    @Test
    public void theNameUnderWhichADefinitionIsPutBecomesItsName() throws Exception {
        ComponentPalette p = new ComponentPalette();
        // The clone is named ff; putting it under ff-main renames it, and nothing is stored under
        // ff.
        Component c = new Component("ff", "com.example.Facets").clone();
        p.put("ff-main", c, false);
        assertEquals("ff-main", p.getTemplate("ff-main").getName());
        assertNull(p.getTemplate("ff"));
    }

    @Test
    public void numberedInstancesFindTheirDefinition() throws Exception {
        ComponentPalette p = new ComponentPalette();
        Component c = new Component("parser", "com.example.Parser");
        p.put("parser", c, false);
        assertSame(c, p.getInstance("parser"));
        // A numeric suffix after a dash resolves to the same definition object; a non-numeric
        // suffix such as -x finds nothing.
        assertSame(c, p.getInstance("parser-12"));
        assertNull(p.getInstance("parser-x"));
        // getTemplate takes the name literally, so parser-12 is no template name.
        assertNull(p.getTemplate("parser-12"));
    }

    @Test
    public void copiesDoNotShareDefinitions() throws Exception {
        ComponentPalette p = new ComponentPalette();
        Component c = new Component("parser", "com.example.Parser");
        c.setProperty("rejoin", "false");
        p.put("parser", c, false);
        ComponentPalette copy = p.clone();
        // Both changes go through the copy's definition; the assertions below read the original to
        // show it kept rejoin=false and no input URIs.
        copy.getTemplate("parser").setProperty("rejoin", "true");
        copy.getTemplate("parser").addInputUri("node://x");
        assertEquals("false", p.getTemplate("parser").getProperty("rejoin"));
        assertEquals(0, p.getTemplate("parser").getInputUris().size());
        assertEquals("true", copy.getTemplate("parser").getProperty("rejoin", "none"));
        // The two-argument getProperty returns its default only when the key is missing.
        assertEquals("none", copy.getTemplate("parser").getProperty("missing", "none"));
    }
}
