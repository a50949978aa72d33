package com.bradato.app.config.modules;

import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The modules installed on this node. Each module jar (or resource folder) carries a descriptor,
 * {@value #DESCRIPTOR}, a properties file with:
 * <ul>
 * <li>{@code name}, {@code version}, {@code patch} (a number), {@code licensed} (true/false) and
 * {@code configurationUpgradeClass};</li>
 * <li>{@code component.<key>=<class>}: components offered in the component palette;</li>
 * <li>{@code connector.<display name>=<scanner class>};</li>
 * <li>{@code feature.<feature model class>=<class applying the feature>};</li>
 * <li>{@code diagnosticsProvider.<name>=<class>};</li>
 * <li>{@code menu.<path/name>=<label>|<uri>}: admin menu entries, and
 * {@code adminLink.<label>=<uri>}.</li>
 * </ul>
 * Modules are keyed by their name without a leading "module-".
 */
public final class Modules {
    /** The classpath resource every module describes itself in. */
    public static final String DESCRIPTOR = "META-INF/bradato-module.properties";

    private static final BradatoLogger log = BradatoLogger.getLogger(Modules.class);

    /**
     * Written once under the class lock and never replaced; volatile lets the unlocked read in
     * getInstalledModules see a fully built map.
     */
    private static volatile Map<String, ModuleInfo> installed;
    private static MenuEntry adminMenu;

    private Modules() {
    }

    /** @return the installed modules by name, read once from the classpath */
    public static Map<String, ModuleInfo> getInstalledModules() {
        // The volatile field is read once into a local, so the common path costs one volatile read
        // and takes no lock.
        Map<String, ModuleInfo> res = installed;
        if (res == null) {
            synchronized (Modules.class) {
                if (installed == null) {
                    // The thread's context class loader is preferred so descriptors in jars it can
                    // see are found; the class's own loader is used when the thread has none. If
                    // load throws, nothing is stored and the next call tries again.
                    installed = Collections.unmodifiableMap(load(Thread.currentThread().getContextClassLoader() != null
                        ? Thread.currentThread().getContextClassLoader() : Modules.class.getClassLoader()));
                }
                res = installed;
            }
        }
        return res;
    }

    static Map<String, ModuleInfo> load(ClassLoader cl) {
        // A TreeMap keeps modules in key order, so every loop over the installed modules (patch
        // level, providers, links, menu) runs in name order whatever the classpath order.
        Map<String, ModuleInfo> res = new TreeMap<String, ModuleInfo>();
        Enumeration<URL> urls;
        try {
            urls = cl.getResources(DESCRIPTOR);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot list the module descriptors", e);
        }
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            Properties p = new Properties();
            try (InputStream in = url.openStream()) {
                p.load(in);
            } catch (IOException e) {
                // A single unreadable descriptor stops the whole load.
                throw new IllegalStateException("Cannot read module descriptor " + url, e);
            }
            ModuleInfo info = new ModuleInfo(p);
            // replace drops every occurrence of "module-", not only a leading one: "module-core"
            // becomes "core".
            String key = info.getName().replace("module-", "");
            // The first descriptor in the order getResources returns wins; later copies of the
            // same key are skipped.
            if (res.containsKey(key)) {
                log.debug("Module %s is on the classpath more than once; using the first (%s)", key, url);
                continue;
            }
            res.put(key, info);
        }
        return res;
    }

    /** @return the highest patch level of the installed modules */
    public static int getPatchVersion() {
        // Starts at 0, so an empty installation, or one where every module has patch 0, reports 0.
        int patch = 0;
        for (ModuleInfo info : getInstalledModules().values()) {
            patch = Math.max(patch, info.getPatch());
        }
        return patch;
    }

    /** @return "" for an unpatched installation, otherwise e.g. "(patch 3)" */
    public static String getPatchVersionDisplay() {
        int patch = getPatchVersion();
        return patch == 0 ? "" : "(patch " + patch + ")";
    }

    /** @return the diagnostics export providers of every module, name to class */
    public static Map<String, String> getDiagnosticsProviders() {
        // Modules are visited in name order and putAll overwrites, so a name defined by two
        // modules keeps the later module's class.
        Map<String, String> res = new LinkedHashMap<String, String>();
        for (ModuleInfo info : getInstalledModules().values()) {
            res.putAll(info.getDiagnosticsProviders());
        }
        return res;
    }

    /** @return the admin page links of every module, label to URI */
    public static Map<String, String> getAdminLinks() {
        // As with the providers, a label used by two modules keeps the later module's URI.
        Map<String, String> res = new LinkedHashMap<String, String>();
        for (ModuleInfo info : getInstalledModules().values()) {
            res.putAll(info.getAdminLinks());
        }
        return res;
    }

    /**
     * @return the root of the admin menu, built from the module descriptors on first use; features
     *         add their own entries to it
     */
    public static synchronized MenuEntry getAdminMenu() {
        // Built once under the class lock. Every later call returns the same root, and the entries
        // features add to it stay.
        if (adminMenu == null) {
            MenuEntry root = new MenuEntry("admin", "Administration", "/admin");
            for (ModuleInfo info : getInstalledModules().values()) {
                for (Map.Entry<String, String> e : info.getMenuEntries().entrySet()) {
                    String path = e.getKey();
                    // "tools/export/run" gives the parent "tools/export", created if needed, and
                    // the child "run"; a path without a slash hangs off the root.
                    int slash = path.lastIndexOf('/');
                    MenuEntry parent = slash < 0 ? root : root.getOrCreateEntry(path.substring(0, slash));
                    // Limit 2 keeps a URI that contains '|' whole. A value without '|' gives one
                    // element, so the URI is null.
                    String[] labelAndUri = e.getValue().split("\\|", 2);
                    // A blank URI becomes null: the entry is a heading without a link.
                    String uri = labelAndUri.length > 1 && labelAndUri[1].trim().length() > 0 ? labelAndUri[1].trim() : null;
                    String name = path.substring(slash + 1);
                    MenuEntry existing = parent.getChild(name);
                    if (existing != null) {
                        // a heading created for a deeper entry gets its label and link here
                        existing.setLabel(labelAndUri[0].trim());
                        existing.setUri(uri);
                    } else {
                        parent.addChild(new MenuEntry(name, labelAndUri[0].trim(), uri));
                    }
                }
            }
            // Assigned only once the tree is complete.
            adminMenu = root;
        }
        return adminMenu;
    }
}
