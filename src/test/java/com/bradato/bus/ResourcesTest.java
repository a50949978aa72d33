/*
 * Checks how Resources locates configuration files: the project's conf directory is searched
 * before the home's, the classpath is the fallback through a "classpath:" URL scheme, strings that
 * are already URIs pass through, and the data directory derives from the project. Each test
 * creates new temporary home and project directories and points Resources at them. tearDown
 * restores the previous settings and deletes both directories.
 */
package com.bradato.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradato.bus.classpath.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ResourcesTest {

    private File home;
    private File project;
    /**
     * Saved so tearDown can restore them; a null means the property was unset and is cleared
     * again.
     */
    private String oldHome;
    private String oldProject;

    @Before
    public void setUp() throws Exception {
        oldHome = System.getProperty(Resources.PROP_HOME);
        oldProject = System.getProperty(Resources.PROP_PROJECT);
        home = Files.createTempDirectory("bradato-home").toFile();
        project = Files.createTempDirectory("bradato-project").toFile();
        System.setProperty(Resources.PROP_HOME, home.getAbsolutePath());
        Resources.setProject(project.getAbsolutePath());
    }

    @After
    public void tearDown() throws Exception {
        restore(Resources.PROP_HOME, oldHome);
        restore(Resources.PROP_PROJECT, oldProject);
        delete(home);
        delete(project);
    }

    @Test
    public void findsConfigResourcesProjectFirst() throws Exception {
        write(new File(home, "conf/a.xml"), "home");
        write(new File(home, "conf/b.xml"), "home");
        write(new File(project, "conf/a.xml"), "project");
        // a.xml exists in both directories and the project copy wins; b.xml exists only under
        // home.
        assertEquals(new File(project, "conf/a.xml").toURI(), Resources.getConfigResourceUri("a.xml"));
        assertEquals(new File(home, "conf/b.xml").toURI(), Resources.getConfigResourceUri("b.xml"));
        assertEquals(new File(project, "conf/a.xml").getAbsoluteFile(), Resources.getConfigResource("a.xml").getAbsoluteFile());
        // not found: null, but never null from the safe form
        assertNull(Resources.getConfigResourceUri("missing.xml"));
        // The safe form returns a non-null URI even when nothing is found.
        assertNotNull(Resources.getConfigResourceUriSafely("missing.xml"));
        // Results keep the positions of the names, with null for each one not found.
        URI[] uris = Resources.getConfigResourceUris(new String[] { "b.xml", "missing.xml" });
        assertNotNull(uris[0]);
        assertNull(uris[1]);
        // a URI is taken as given
        assertEquals(URI.create("zoo:/projects/p/config/x.xml"), Resources.getConfigResourceUri("zoo:/projects/p/config/x.xml"));
        try (InputStream in = Resources.getConfigResourceAsStream("a.xml")) {
            assertEquals("project", new String(readAll(in), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void findsClasspathResourcesThroughTheClasspathScheme() throws Exception {
        // No bradato.properties exists in either temporary directory, so this one comes from conf/
        // on the classpath.
        URI uri = Resources.getConfigResourceUri("bradato.properties");
        assertNotNull("conf/bradato.properties of the classpath", uri);
        Properties defaults = new Properties();
        // Opening it relies on a URL handler for the classpath scheme being available.
        try (InputStream in = new URL("classpath:/conf/bradato.properties").openStream()) {
            defaults.load(in);
        }
        assertEquals("17000", defaults.getProperty("baseport"));
        assertTrue(Handler.isClasspathUri("classpath:/xsd/config.xsd"));
        // Everything up to and including "!/" is dropped: "classpath:/lib/x.jar!/conf/a.xml" gives
        // "conf/a.xml".
        assertEquals("conf/a.xml", Handler.getPath("classpath:/lib/x.jar!/conf/a.xml"));
    }

    @Test
    public void directoriesFollowTheirProperties() {
        assertEquals(project.getAbsolutePath(), Resources.getProject());
        // The data directory is "data" under the project.
        assertEquals(new File(project, "data"), Resources.getDataDirectory());
        Resources.setProject(null);
        // With no project set, getProject falls back to the home directory.
        assertEquals(home.getAbsolutePath(), Resources.getProject());
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // The loop stops at -1 (end of stream), and also at 0.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void write(File f, String text) throws Exception {
        // Creates the conf directory under the temporary root on first use.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory; listFiles returns
     * null for a plain file, which ends the recursion.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
