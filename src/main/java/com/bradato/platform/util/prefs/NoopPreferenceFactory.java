/*
 * Supplies Preferences trees that are kept only in memory, each node holding its values and its
 * children in hash maps. AbstractPreferences handles locking, paths and listeners and calls the
 * Spi methods here to read and change those maps, while sync and flush have nothing to store.
 */
package com.bradato.platform.util.prefs;

import java.util.HashMap;
import java.util.Map;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

/**
 * A {@link PreferencesFactory} whose preferences live only in memory, so that libraries asking for
 * Java preferences write nothing to the user's home or the system registry.
 */
public class NoopPreferenceFactory implements PreferencesFactory {

  /**
   * Both roots are static, so every instance of the factory hands out the same two trees and sees
   * the same values.
   */
  private static final Preferences SYSTEM_ROOT = new MemoryPreferences(null, "");
  private static final Preferences USER_ROOT = new MemoryPreferences(null, "");

  @Override
  public Preferences systemRoot() {
    return SYSTEM_ROOT;
  }

  @Override
  public Preferences userRoot() {
    return USER_ROOT;
  }

  /** Preferences kept in maps and never stored. */
  private static final class MemoryPreferences extends AbstractPreferences {
    private final Map<String, String> values = new HashMap<String, String>();
    private final Map<String, MemoryPreferences> children = new HashMap<String, MemoryPreferences>();

    MemoryPreferences(MemoryPreferences parent, String name) {
      super(parent, name);
    }

    @Override
    protected void putSpi(String key, String value) {
      values.put(key, value);
    }

    @Override
    protected String getSpi(String key) {
      return values.get(key);
    }

    @Override
    protected void removeSpi(String key) {
      values.remove(key);
    }

    @Override
    protected void removeNodeSpi() {
      // AbstractPreferences removes the child nodes before calling this, so clearing the maps only
      // forgets this node's own entries.
      values.clear();
      children.clear();
    }

    @Override
    protected String[] keysSpi() {
      return values.keySet().toArray(new String[values.size()]);
    }

    @Override
    protected String[] childrenNamesSpi() {
      return children.keySet().toArray(new String[children.size()]);
    }

    @Override
    protected AbstractPreferences childSpi(String name) {
      // Reusing the stored child keeps one node per name, and this map is what childrenNamesSpi
      // reports.
      MemoryPreferences child = children.get(name);
      if (child == null) {
        child = new MemoryPreferences(this, name);
        children.put(name, child);
      }
      return child;
    }

    @Override
    protected void syncSpi() {
    }

    @Override
    protected void flushSpi() {
    }
  }
}
