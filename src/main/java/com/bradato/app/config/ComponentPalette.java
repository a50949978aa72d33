package com.bradato.app.config;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The component definitions (templates) of a configuration, by name.
 */
public class ComponentPalette implements Iterable<Component>, Cloneable {
    private LinkedHashMap<String, Component> templates = new LinkedHashMap<String, Component>();

    /** @return the definition of that name, or null */
    public Component getTemplate(String name) {
        return templates.get(name);
    }

    /**
     * Finds the definition a component instance was made from: the definition of that name, or
     * else, for a numbered instance name such as "parser-2", the definition "parser".
     *
     * @return the definition, or null
     */
    public Component getInstance(String name) {
        if (name == null) {
            return null;
        }
        Component c = templates.get(name);
        // An exact name wins, so a definition named "parser-2" is found before "parser". The
        // suffix is cut at the last '-', so "my-parser-3" gives "my-parser". "-2" alone does not
        // match, since at least one character must come before the dash.
        if (c == null && name.matches(".+-\\d+")) {
            c = templates.get(name.substring(0, name.lastIndexOf('-')));
        }
        return c;
    }

    /**
     * Adds a definition under a name, which becomes the component's name.
     *
     * @param override true to replace a definition of the same name
     * @throws BradatoException if a definition of that name exists and override is false
     */
    public void put(String name, Component component, boolean override) throws BradatoException {
        put(name, component, override, false);
    }

    /**
     * Adds a definition under a name, which becomes the component's name.
     *
     * @param override true to replace a definition of the same name
     * @param automaticallyOverride true to replace it silently even without override
     * @throws BradatoException if a definition of that name exists and neither flag is set
     */
    public void put(String name, Component component, boolean override, boolean automaticallyOverride) throws BradatoException {
        if (templates.containsKey(name) && !override && !automaticallyOverride) {
            throw new BradatoException(ConfigurationError.COMPONENT_EXISTS,
                "Component '%s' is already defined.  You must add override=\"true\" to replace the existing component.", name);
        }
        // The component is renamed in place so that its name equals its key. clone relies on that
        // when it rebuilds the map from the names.
        if (!name.equals(component.getName())) {
            component.setName(name);
        }
        templates.put(name, component);
    }

    /**
     * Replaces the definition of the component's name.
     *
     * @return the definition it replaced
     * @throws BradatoException if there is no definition of that name
     */
    public Component replace(Component component) throws BradatoException {
        if (!templates.containsKey(component.getName())) {
            throw new BradatoException(ConfigurationError.COMPONENT_DOES_NOT_EXIST,
                "Cannot replace component %s which does not exist", component.getName());
        }
        // The replaced entry keeps its place in the iteration order.
        return templates.put(component.getName(), component);
    }

    /** @return the removed definition, or null */
    public Component remove(String name) {
        return templates.remove(name);
    }

    /** Iterates over a snapshot, so definitions may be added or removed while iterating. */
    @Override
    public Iterator<Component> iterator() {
        return new ArrayList<Component>(templates.values()).iterator();
    }

    /** Deep copy: the definitions are copied too. */
    @Override
    public ComponentPalette clone() {
        try {
            ComponentPalette res = (ComponentPalette) super.clone();
            res.templates = new LinkedHashMap<String, Component>();
            for (Component c : templates.values()) {
                res.templates.put(c.getName(), c.clone());
            }
            return res;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, as the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ComponentPalette && templates.equals(((ComponentPalette) obj).templates);
    }

    @Override
    public int hashCode() {
        // Only the keys are hashed. Equal palettes have equal key sets, so this stays consistent
        // with equals.
        return templates.keySet().hashCode();
    }
}
