package com.bradato.app.config.modules;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the admin menu: a labelled link and the entries below it.
 */
public class MenuEntry {
    private final String name;
    private String label;
    private String uri;
    private boolean blank = false;
    private final List<MenuEntry> children = new ArrayList<MenuEntry>();

    public MenuEntry(String name, String label, String uri) {
        this.name = name;
        this.label = label;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** @return the page the entry links to, or null for a heading */
    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /** @return true if the link opens in a new window */
    public boolean isBlank() {
        return blank;
    }

    public void setBlank(boolean blank) {
        this.blank = blank;
    }

    /**
     * Returns a copy so that callers can iterate while other threads add or remove children.
     */
    public synchronized List<MenuEntry> getChildren() {
        return new ArrayList<MenuEntry>(children);
    }

    /** @return the child of that name, or null */
    public synchronized MenuEntry getChild(String childName) {
        for (MenuEntry e : children) {
            if (e.name.equals(childName)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Adds a child, in place of a child of the same name if there is one, so that adding the same
     * entry again (on every start of a configuration) does not repeat it.
     */
    public synchronized void addChild(MenuEntry child) {
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).name.equals(child.name)) {
                // Replaced in place, so the entry keeps its position in the menu.
                children.set(i, child);
                return;
            }
        }
        children.add(child);
    }

    /** @return the removed child, or null */
    public synchronized MenuEntry removeChild(String childName) {
        MenuEntry e = getChild(childName);
        if (e != null) {
            // Removes this very entry; MenuEntry does not override equals, so removal is by
            // identity.
            children.remove(e);
        }
        return e;
    }

    /**
     * Finds the entry at a "/"-separated path of child names below this one, creating headings for
     * the names that are missing; e.g. "modules/search".
     */
    public synchronized MenuEntry getOrCreateEntry(String path) {
        MenuEntry cur = this;
        // Empty parts are skipped: "/modules//search/" finds the same entry as "modules/search",
        // and an empty path returns this entry.
        for (String part : path.split("/")) {
            if (part.length() == 0) {
                continue;
            }
            // Locks each child in turn while holding the lock of this entry.
            MenuEntry next = cur.getChild(part);
            if (next == null) {
                // A created heading has its name as its label and no URI.
                next = new MenuEntry(part, part, null);
                cur.addChild(next);
            }
            cur = next;
        }
        return cur;
    }

    @Override
    public String toString() {
        return name + (uri == null ? "" : "(" + uri + ")") + (children.isEmpty() ? "" : children.toString());
    }
}
