package com.bradato.sdk.property;

import com.bradato.sdk.util.BaseTypesMap;

import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * A property whose value is a map of named properties.
 *
 * @param <T> the type of the properties in the map
 */
public class MapProperty<T extends AbstractProperty<?>> extends AbstractProperty<Map<String, T>> {

    private static final long serialVersionUID = -1066282738420810733L;

    public MapProperty(String name) {
        // LinkedHashMap keeps the order of insertion, which is also the order toXml writes the
        // entries in.
        super(name, new LinkedHashMap<String, T>());
    }

    public MapProperty(String name, Map<String, T> value) {
        super(name, value);
    }

    @Override
    public Map<String, T> getValue() {
        return super.getValue();
    }

    /**
     * @return a copy of the map of properties (see
     *         {@link AbstractPropertyFactory#convertProperties(Map)} for their plain values)
     */
    public BaseTypesMap<String, Object> toMap() {
        // This copies the properties themselves, not their plain values.
        return new BaseTypesMap<String, Object>(getValue());
    }

    @Override
    public Element toXml(Element parent) {
        Element el = parent.addElement("map");
        el.addAttribute("name", getName());
        // The second constructor accepts a null map, and that writes an empty map element.
        if (getValue() != null) {
            for (T prop : getValue().values()) {
                prop.toXml(el);
            }
        }
        return el;
    }
}
