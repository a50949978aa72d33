/*
 * Tests ModuleInfo reading a properties descriptor, the registry of installed modules, and the
 * MenuEntry tree that makes up the admin menu. Menu entries are found, created, replaced and
 * removed by name, with slash-separated paths walking down the tree.
 */
package com.bradato.app.config.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/**
 * Module descriptors and the admin menu built from them.
 */
public class ModulesTest {

    @Test
    public void aDescriptorIsReadBySection() {
        Properties p = new Properties();
        p.setProperty("name", "module-search");
        p.setProperty("version", "1.2");
        p.setProperty("licensed", "true");
        // Components are keyed component.N and set out of order, yet the list comes back in key
        // order, A before B.
        p.setProperty("component.2", "com.example.B");
        p.setProperty("component.1", "com.example.A");
        // For features and connectors the text after the prefix becomes the map key; the connector
        // key keeps its space.
        p.setProperty("feature.com.example.Model", "com.example.Modifier");
        p.setProperty("connector.File System", "com.example.FileScanner");
        ModuleInfo info = new ModuleInfo(p);
        assertEquals("module-search", info.getName());
        assertTrue(info.isLicensed());
        assertEquals(Arrays.asList("com.example.A", "com.example.B"), info.getComponents());
        assertEquals("com.example.Modifier", info.getFeatures().get("com.example.Model"));
        assertEquals("com.example.FileScanner", info.getConnectors().get("File System"));
        // Keys that are absent give null for the upgrade class and 0 for the patch.
        assertNull(info.getConfigurationUpgradeClass());
        assertEquals(0, info.getPatch());
    }

    @Test
    public void theCoreModuleIsInstalled() {
        Map<String, ModuleInfo> modules = Modules.getInstalledModules();
        ModuleInfo core = modules.get("core-app");
        assertNotNull(core);
        assertTrue(core.getFeatures().size() > 0);
        assertTrue(Modules.getDiagnosticsProviders().containsKey("state"));
        assertEquals("", Modules.getPatchVersionDisplay());
    }

    @Test
    public void menuEntriesAreFoundCreatedAndReplacedByName() {
        MenuEntry root = new MenuEntry("admin", "Admin", "/admin");
        // getOrCreateEntry walks a slash path, creating system and then logging; leading and
        // trailing slashes make no difference, so the second call returns the same entry.
        MenuEntry logging = root.getOrCreateEntry("system/logging");
        assertSame(logging, root.getChild("system").getChild("logging"));
        assertSame(logging, root.getOrCreateEntry("/system/logging/"));

        logging.addChild(new MenuEntry("viewer", "Log Viewer", "/admin/logging"));
        // adding the same entry again, as a feature does on every start, does not repeat it
        logging.addChild(new MenuEntry("viewer", "Logs", "/admin/logging"));
        assertEquals(1, logging.getChildren().size());
        // The second entry named viewer replaces the first, so the one child carries the newer
        // label.
        assertEquals("Logs", logging.getChildren().get(0).getLabel());

        // removeChild returns the entry it removed.
        assertSame(logging, root.getChild("system").removeChild("logging"));
        assertNull(root.getChild("system").getChild("logging"));
    }

    @Test
    public void theAdminMenuHoldsTheModulesEntries() {
        MenuEntry menu = Modules.getAdminMenu();
        MenuEntry info = menu.getChild("system").getChild("info");
        assertEquals("/admin/info", info.getUri());
        // An intermediate entry such as system has no URI of its own.
        assertNull(menu.getChild("system").getUri());
    }
}
