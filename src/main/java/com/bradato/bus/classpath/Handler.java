package com.bradato.bus.classpath;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stream handler for <code>classpath:</code> URLs, such as <code>classpath:/xsd/config.xsd</code>:
 * the path is looked up as a resource of the class loader.
 */
public class Handler extends URLStreamHandler {

    public static final String PROTOCOL = "classpath";

    private static final String PREFIX = PROTOCOL + ":";

    /** The package prefix under which the JVM finds this handler as {@code <prefix>.classpath.Handler}. */
    private static final String HANDLER_PACKAGE = "com.bradato.bus";

    /** Makes <code>classpath:</code> URLs known to {@link URL}; may be called more than once. */
    public static void register() {
        registerPackage(HANDLER_PACKAGE);
    }

    /**
     * Adds a package prefix to the <code>java.protocol.handler.pkgs</code> system property, which
     * {@link URL} reads when it meets a protocol it does not know yet.
     */
    public static synchronized void registerPackage(String packagePrefix) {
        String pkgs = System.getProperty("java.protocol.handler.pkgs");
        // A missing or blank property is replaced outright, so the list never starts with a stray
        // "|" separator.
        if (pkgs == null || pkgs.trim().isEmpty()) {
            System.setProperty("java.protocol.handler.pkgs", packagePrefix);
        } else {
            // The property is a "|"-separated list, and the regex needs the escape. An exact
            // trimmed match keeps repeated calls from adding the prefix twice.
            for (String p : pkgs.split("\\|")) {
                if (p.trim().equals(packagePrefix)) {
                    return;
                }
            }
            System.setProperty("java.protocol.handler.pkgs", pkgs + "|" + packagePrefix);
        }
    }

    /** @return true if the path or URI text is a <code>classpath:</code> URI */
    public static boolean isClasspathUri(String path) {
        // The scheme match ignores case, so "CLASSPATH:/a" counts too. A null path gives false.
        return path != null && path.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    /**
     * @return the resource path of a <code>classpath:</code> URI, without the scheme, the leading
     *         slashes and any jar name before "!/"; for example
     *         <code>classpath:/lib/x.jar!/conf/a.xml</code> gives <code>conf/a.xml</code>
     */
    public static String getPath(String uri) {
        String path = isClasspathUri(uri) ? uri.substring(PREFIX.length()) : uri;
        // This uses the last "!/", so with nested jars only the final entry remains:
        // "a.jar!/b.jar!/c.xml" gives "c.xml".
        int bang = path.lastIndexOf("!/");
        if (bang >= 0) {
            path = path.substring(bang + 2);
        }
        // Class loader resource names take no leading slash, so all leading slashes are stripped:
        // "///a" gives "a".
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        String path = getPath(u.getPath());
        URL resource = null;
        // The context class loader is tried first. The loader of this class is the fallback when
        // no context loader is set or it lacks the resource.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl != null) {
            resource = cl.getResource(path);
        }
        if (resource == null) {
            resource = Handler.class.getClassLoader().getResource(path);
        }
        if (resource == null) {
            throw new FileNotFoundException("Classpath resource not found: " + u);
        }
        return resource.openConnection();
    }
}
