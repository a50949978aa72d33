package com.bradato.app.config.modules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * What an installed module declares in its descriptor (see {@link Modules}): its name and
 * version, the components and connectors it offers, the configuration features it implements, its
 * diagnostics providers and its admin menu entries.
 */
public class ModuleInfo {
    private final String name;
    private final String version;
    private final int patch;
    private final boolean licensed;
    private final String configurationUpgradeClass;
    private final List<String> components;
    private final Map<String, String> connectors;
    private final Map<String, String> features;
    private final Map<String, String> diagnosticsProviders;
    private final Map<String, String> menuEntries;
    private final Map<String, String> adminLinks;

    /**
     * Reads a module descriptor.
     *
     * @throws IllegalArgumentException if the descriptor names no module
     */
    public ModuleInfo(Properties descriptor) {
        String n = descriptor.getProperty("name");
        // A missing or blank name is rejected; all other properties are optional.
        if (n == null || n.trim().length() == 0) {
            throw new IllegalArgumentException("Module descriptor without a name: " + descriptor);
        }
        this.name = n.trim();
        // A missing version becomes the empty string, not null.
        this.version = descriptor.getProperty("version", "").trim();
        // A patch that is not a whole number throws NumberFormatException.
        this.patch = Integer.parseInt(descriptor.getProperty("patch", "0").trim());
        // Any value other than "true", in any case, leaves the module unlicensed.
        this.licensed = Boolean.parseBoolean(descriptor.getProperty("licensed", "false").trim());
        String upgrade = descriptor.getProperty("configurationUpgradeClass");
        // A blank class name counts as none.
        this.configurationUpgradeClass = upgrade == null || upgrade.trim().length() == 0 ? null : upgrade.trim();
        // components are listed in the order of their keys: component.1, component.2, ...
        this.components = Collections.unmodifiableList(new ArrayList<String>(section(descriptor, "component.").values()));
        // Each map is a fresh TreeMap, so the unmodifiable view is the only way to reach it.
        this.connectors = Collections.unmodifiableMap(section(descriptor, "connector."));
        this.features = Collections.unmodifiableMap(section(descriptor, "feature."));
        this.diagnosticsProviders = Collections.unmodifiableMap(section(descriptor, "diagnosticsProvider."));
        this.menuEntries = Collections.unmodifiableMap(section(descriptor, "menu."));
        this.adminLinks = Collections.unmodifiableMap(section(descriptor, "adminLink."));
    }

    /**
     * Collects the entries whose key starts with the prefix, keyed by the rest of the key, with
     * values trimmed.
     */
    private static Map<String, String> section(Properties p, String prefix) {
        Map<String, String> res = new TreeMap<String, String>();
        // Keys sort as strings, so component.10 comes before component.2; default properties of
        // the Properties object are included.
        for (String key : new TreeSet<String>(p.stringPropertyNames())) {
            // A key equal to the prefix alone has no name and is skipped.
            if (key.startsWith(prefix) && key.length() > prefix.length()) {
                res.put(key.substring(prefix.length()), p.getProperty(key).trim());
            }
        }
        return res;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /** @return the patch level of the module, 0 if it is unpatched */
    public int getPatch() {
        return patch;
    }

    /** @return true if running the module needs the licence to grant it */
    public boolean isLicensed() {
        return licensed;
    }

    /** @return the class that upgrades this module's configuration files, or null */
    public String getConfigurationUpgradeClass() {
        return configurationUpgradeClass;
    }

    /** @return the class names of the components the module offers */
    public List<String> getComponents() {
        return components;
    }

    /** @return the connector scanner classes the module offers, by display name */
    public Map<String, String> getConnectors() {
        return connectors;
    }

    /** @return for each feature model class of the module, the class that applies it */
    public Map<String, String> getFeatures() {
        return features;
    }

    /** @return the diagnostics export provider classes, by name */
    public Map<String, String> getDiagnosticsProviders() {
        return diagnosticsProviders;
    }

    /** @return admin menu entries: "path/name" to "label|uri" */
    Map<String, String> getMenuEntries() {
        // Keys are relative to the "menu." prefix, which section has removed.
        return menuEntries;
    }

    /** @return links for the admin pages, label to URI */
    Map<String, String> getAdminLinks() {
        return adminLinks;
    }

    @Override
    public String toString() {
        return name + ":" + version;
    }
}
