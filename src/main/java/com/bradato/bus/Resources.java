package com.bradato.bus;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Locates the directories of a process (home, project, data and logs) and the resources it reads.
 *
 * <ul>
 * <li>home: the <code>bradato.home</code> property, else the working directory;</li>
 * <li>project: the <code>bradato.project</code> property or {@link #setProject(String)}, else home;</li>
 * <li>data: the <code>data.directory</code> property, else <code>data</code> under the project;</li>
 * <li>logs: the <code>log.directory</code> property, else <code>logs</code> under the data directory.</li>
 * </ul>
 *
 * A configuration resource named by a relative path is looked up, first found wins, as
 * <code>project/name</code>, <code>project/conf/name</code>, <code>home/name</code>,
 * <code>home/conf/name</code>, then on the classpath as <code>name</code> and <code>conf/name</code>.
 * A name with a URI scheme (<code>file:</code>, <code>classpath:</code>, <code>zoo:</code>, ...) is taken as given.
 */
public final class Resources {

    public static final String PROP_HOME = "bradato.home";
    public static final String PROP_PROJECT = "bradato.project";
    public static final String PROP_DATA_DIRECTORY = "data.directory";
    public static final String PROP_LOG_DIRECTORY = "log.directory";

    /** The properties file read from the classpath, then from home and project. */
    public static final String PROPERTIES_FILE = "conf/bradato.properties";

    /**
     * Null until the first load. Guarded by the class lock.
     */
    private static Map<URI, Exception> propertiesFilesLoaded = null;

    static {
        // Registered when the class loads, before any URI found here is opened.
        com.bradato.bus.classpath.Handler.register();
    }

    private Resources() {
    }

    public static String getHome() {
        String home = PsbProperties.getProperty(PROP_HOME);
        // A blank value counts as unset.
        if (home == null || home.trim().isEmpty()) {
            home = System.getProperty("user.dir");
        }
        return new File(home).getAbsolutePath();
    }

    public static String getProject() {
        String project = PsbProperties.getProperty(PROP_PROJECT);
        if (project == null || project.trim().isEmpty()) {
            return getHome();
        }
        return new File(project).getAbsolutePath();
    }

    /** Sets the project directory; null goes back to the home directory. */
    public static void setProject(String projectDirectory) {
        PsbProperties.setProperty(PROP_PROJECT, projectDirectory);
    }

    public static File getDataDirectory() {
        String dir = PsbProperties.getProperty(PROP_DATA_DIRECTORY);
        // Unlike home and project, an empty value is not treated as unset here: it gives the
        // working directory.
        return dir != null ? new File(dir).getAbsoluteFile() : new File(getProject(), "data");
    }

    public static File getLogDirectory() {
        String dir = PsbProperties.getProperty(PROP_LOG_DIRECTORY);
        return dir != null ? new File(dir).getAbsoluteFile() : new File(getDataDirectory(), "logs");
    }

    /**
     * Loads, once per process, <code>conf/bradato.properties</code> from the classpath, the home
     * directory and the project directory, in that order. Properties already set (on the command
     * line, for instance) are kept.
     *
     * @return every file that was found, in load order, mapped to the exception its loading
     *         raised, or to null when it loaded
     */
    public static synchronized Map<URI, Exception> getBradatoPropertiesFilesLoaded() {
        if (propertiesFilesLoaded == null) {
            Map<URI, Exception> loaded = new LinkedHashMap<URI, Exception>();
            // the project's file first: properties already set are kept, so it wins over home and
            // the classpath defaults
            File project = new File(getProject(), PROPERTIES_FILE);
            File home = new File(getHome(), PROPERTIES_FILE);
            if (project.isFile()) {
                load(loaded, project.toURI());
            }
            // With no project set, home and project are the same directory, and this check keeps
            // its file from being read twice.
            if (home.isFile() && !home.getAbsoluteFile().equals(project.getAbsoluteFile())) {
                load(loaded, home.toURI());
            }
            URL defaults = Resources.class.getClassLoader().getResource(PROPERTIES_FILE);
            if (defaults != null) {
                try {
                    load(loaded, defaults.toURI());
                } catch (URISyntaxException e) {
                    // The classpath URL gave no usable URI, so the failure is recorded under a
                    // classpath: URI built from the name.
                    loaded.put(URI.create("classpath:/" + PROPERTIES_FILE), e);
                }
            }
            // Cached for the process: later calls return this map even if the files change or the
            // project is set afterwards.
            propertiesFilesLoaded = Collections.unmodifiableMap(loaded);
        }
        return propertiesFilesLoaded;
    }

    private static void load(Map<URI, Exception> loaded, URI uri) {
        try (InputStream in = uri.toURL().openStream()) {
            // Without overwrite the first file to set a property wins, so load order decides
            // precedence.
            PsbProperties.readProperties(in, false);
            loaded.put(uri, null);
        } catch (IOException | RuntimeException e) {
            // Recorded rather than thrown, so one unreadable file does not stop the others from
            // loading.
            loaded.put(uri, e);
        }
    }

    /**
     * @return the configuration resource as a file; when it is not found (or lies inside a jar),
     *         the file <code>home/conf/name</code>, which may not exist
     */
    public static File getConfigResource(String name) {
        File f = findConfigFile(name);
        if (f != null) {
            return f;
        }
        // A classpath match becomes a File only when it is a plain file. Resources inside a jar
        // give null here.
        File cp = classpathFile(name);
        if (cp == null) {
            cp = classpathFile("conf/" + name);
        }
        return cp != null ? cp : new File(new File(getHome(), "conf"), name);
    }

    /**
     * @return the URI of the configuration resource, or null if it is not found
     * @throws BradatoException if the name is not a valid path or URI
     */
    public static URI getConfigResourceUri(String name) throws BradatoException {
        if (name == null) {
            return null;
        }
        // A name with a scheme is returned without checking that the resource exists.
        if (hasScheme(name)) {
            try {
                return new URI(name);
            } catch (URISyntaxException e) {
                throw new BradatoException(ConfigurationError.FILE_ACCESS_FAILED, e, "Invalid resource URI %s", name);
            }
        }
        File f = findConfigFile(name);
        if (f != null) {
            return f.toURI();
        }
        // Class loaders take slash-separated names without a leading slash, so "\conf\x" is looked
        // up as "conf/x".
        String path = name.replace('\\', '/');
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        URL url = classpathUrl(path);
        if (url == null) {
            url = classpathUrl("conf/" + path);
        }
        if (url == null) {
            return null;
        }
        try {
            return url.toURI();
        } catch (URISyntaxException e) {
            throw new BradatoException(ConfigurationError.FILE_ACCESS_FAILED, e, "Invalid resource URI %s", url);
        }
    }

    /**
     * Like {@link #getConfigResourceUri(String)} but never null: a resource that can not be found
     * gives the URI of the name as a file, so that opening it reports the name.
     */
    public static URI getConfigResourceUriSafely(String name) {
        try {
            URI uri = getConfigResourceUri(name);
            if (uri != null) {
                return uri;
            }
        } catch (BradatoException e) {
            // fall through to the file form below
        }
        // A relative name is resolved against the working directory.
        return new File(name).getAbsoluteFile().toURI();
    }

    /** @return the URIs of the named configuration resources, null where one is not found */
    public static URI[] getConfigResourceUris(String[] names) throws BradatoException {
        if (names == null) {
            // A null array gives an empty array, while a name that is not found gives a null
            // entry.
            return new URI[0];
        }
        URI[] uris = new URI[names.length];
        for (int i = 0; i < names.length; i++) {
            uris[i] = getConfigResourceUri(names[i]);
        }
        return uris;
    }

    /** @return the configuration resource opened for reading, or null if it is not found */
    public static InputStream getConfigResourceAsStream(String name) throws IOException {
        URI uri;
        try {
            uri = getConfigResourceUri(name);
        } catch (BradatoException e) {
            throw new IOException(e.getMessage(), e);
        }
        return uri == null ? null : uri.toURL().openStream();
    }

    /**
     * @return a resource of the installation (<code>project/name</code>, else
     *         <code>home/name</code>, else a classpath directory); when none exists, the file
     *         <code>home/name</code>
     */
    public static File getResource(String name) {
        File f = new File(name);
        if (f.isAbsolute()) {
            return f;
        }
        File project = new File(getProject(), name);
        if (project.exists()) {
            return project;
        }
        File home = new File(getHome(), name);
        if (home.exists()) {
            return home;
        }
        File cp = classpathFile(name);
        return cp != null ? cp : home;
    }

    /** @return the resource opened for reading (file or classpath), or null if it is not found */
    public static InputStream getResourceAsStream(String name) {
        try {
            File f = getResource(name);
            // A directory found here is not opened. The classpath is tried instead.
            if (f.isFile()) {
                return new FileInputStream(f);
            }
            URL url = classpathUrl(name.replace('\\', '/'));
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            // A read failure gives null, the same as a missing resource.
            return null;
        }
    }

    private static File findConfigFile(String name) {
        File f = new File(name);
        if (f.isAbsolute()) {
            // An absolute name is checked only where it points, never under project or home.
            return f.exists() ? f : null;
        }
        String project = getProject();
        String home = getHome();
        File[] candidates = {
            new File(project, name), new File(new File(project, "conf"), name),
            new File(home, name), new File(new File(home, "conf"), name)
        };
        for (File c : candidates) {
            if (c.exists()) {
                return c;
            }
        }
        return null;
    }

    /** A scheme of two or more letters, so that a Windows drive ("C:") is read as a path. */
    private static boolean hasScheme(String name) {
        int colon = name.indexOf(':');
        // "ab:x" has a scheme. In "C:\x" the colon is at index 1, so it is read as a path.
        return colon > 1 && name.substring(0, colon).matches("[a-zA-Z][a-zA-Z0-9+.-]*");
    }

    private static URL classpathUrl(String path) {
        // The context class loader is tried first so that resources of the application's loader
        // are seen. This class's own loader is the fallback.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        URL url = cl != null ? cl.getResource(path) : null;
        return url != null ? url : Resources.class.getClassLoader().getResource(path);
    }

    private static File classpathFile(String name) {
        URL url = classpathUrl(name.replace('\\', '/'));
        // Only file: URLs can be turned into a File. Jar and other URLs give null.
        if (url != null && "file".equals(url.getProtocol())) {
            try {
                return new File(url.toURI());
            } catch (URISyntaxException e) {
                return null;
            }
        }
        return null;
    }
}
