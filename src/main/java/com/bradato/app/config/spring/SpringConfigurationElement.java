package com.bradato.app.config.spring;

import com.bradato.agent.model.ConfigurationChangeSet;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Compares the bean elements of two {@link SpringConfiguration}s.
 */
public final class SpringConfigurationElement {

    private SpringConfigurationElement() {
    }

    /** A bean element of a configuration and the file it came from. */
    public static final class SpringElement {
        private final Element element;
        private final URI sourceUri;

        public SpringElement(Element element, URI sourceUri) {
            this.element = element;
            this.sourceUri = sourceUri;
        }

        public Element getElement() {
            return element;
        }

        public URI getSourceUri() {
            return sourceUri;
        }

        /** Elements are equal when they are written the same. */
        @Override
        public boolean equals(Object obj) {
            // The source URI is ignored, so identical XML from two files is equal. Serialized text
            // decides, so attribute order and whitespace count.
            return obj instanceof SpringElement && element.asXML().equals(((SpringElement) obj).element.asXML());
        }

        @Override
        public int hashCode() {
            // Hashes the same text equals compares.
            return element.asXML().hashCode();
        }

        @Override
        public String toString() {
            return "SpringElement[" + elementId(element) + (sourceUri == null ? "" : " from " + sourceUri) + "]";
        }
    }

    /**
     * The name a bean element is known by: its id, else the first of its names, else (for an
     * anonymous bean) its class, else the element's name.
     */
    public static String elementId(Element el) {
        String id = el.attributeValue("id");
        // A blank id counts as no id.
        if (id == null || id.trim().length() == 0) {
            String names = el.attributeValue("name");
            if (names != null && names.trim().length() > 0) {
                // Names are split on commas, semicolons and spaces: name="a, b;c" gives "a".
                id = names.trim().split("[,; ]+")[0];
            } else if (el.attributeValue("class") != null) {
                id = el.attributeValue("class");
            } else {
                id = el.getQualifiedName();
            }
        }
        return id;
    }

    /**
     * Removes the counter Spring appends to the class name of an anonymous bean: "com.x.Foo#2"
     * becomes "com.x.Foo". Other names, and null, are returned as they are.
     */
    public static String stripClassNamedCounter(String name) {
        if (name == null) {
            return null;
        }
        // Only a trailing "#digits" goes: "Foo#2" becomes "Foo", "Foo#2#3" becomes "Foo#2", and
        // "Foo#x" is unchanged.
        return name.replaceFirst("#\\d+$", "");
    }

    /**
     * Lists the bean elements removed, changed or added from one Spring configuration to the other.
     * Elements are matched by {@link #elementId(Element)}; several anonymous beans of one class are
     * matched in order.
     */
    public static List<ConfigurationChangeSet<SpringElement>> diff(SpringConfiguration oldCfg, SpringConfiguration newCfg) {
        Map<String, SpringElement> oldElems = byId(oldCfg);
        Map<String, SpringElement> newElems = byId(newCfg);
        List<ConfigurationChangeSet<SpringElement>> res = new ArrayList<ConfigurationChangeSet<SpringElement>>();
        // An old key missing from the new configuration gives (old, null), a removal. A key whose
        // XML differs gives (old, new), a change.
        for (Map.Entry<String, SpringElement> e : oldElems.entrySet()) {
            SpringElement n = newElems.get(e.getKey());
            if (n == null || !n.equals(e.getValue())) {
                res.add(new ConfigurationChangeSet<SpringElement>(e.getValue(), n));
            }
        }
        // Keys present in both were handled above; only new keys give (null, new), an addition.
        for (Map.Entry<String, SpringElement> e : newElems.entrySet()) {
            if (!oldElems.containsKey(e.getKey())) {
                res.add(new ConfigurationChangeSet<SpringElement>(null, e.getValue()));
            }
        }
        return res;
    }

    private static Map<String, SpringElement> byId(SpringConfiguration cfg) {
        Map<String, SpringElement> res = new LinkedHashMap<String, SpringElement>();
        // A null configuration counts as empty, so diff(null, cfg) reports every element as added.
        if (cfg == null) {
            return res;
        }
        List<Element> elements = cfg.getElements();
        for (int i = 0; i < elements.size(); i++) {
            Element el = elements.get(i);
            String id = elementId(el);
            String key = id;
            // Repeated ids get counters in order: "com.x.Foo", "com.x.Foo#1", "com.x.Foo#2". This
            // is how several anonymous beans are matched by position.
            for (int n = 1; res.containsKey(key); n++) {
                key = id + "#" + n;
            }
            // The index i keeps each element paired with its source file.
            res.put(key, new SpringElement(el, cfg.getElementSource(i)));
        }
        return res;
    }
}
