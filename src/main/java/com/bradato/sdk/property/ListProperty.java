package com.bradato.sdk.property;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * A property whose value is a list of properties (usually unnamed entries).
 *
 * @param <T> the type of the properties in the list
 */
public class ListProperty<T extends AbstractProperty<?>> extends AbstractProperty<List<T>> {

    private static final long serialVersionUID = -6393245263102281442L;

    public ListProperty(String name, List<T> value) {
        // A null list is replaced by an empty one, so toXml can loop over the entries without a
        // null check.
        super(name, value == null ? new ArrayList<T>() : value);
    }

    @Override
    public List<T> getValue() {
        return super.getValue();
    }

    @Override
    public Element toXml(Element parent) {
        Element el = parent.addElement("list");
        el.addAttribute("name", getName());
        // Each entry writes its own element. Unnamed entries become entry elements.
        for (T prop : getValue()) {
            prop.toXml(el);
        }
        return el;
    }
}
