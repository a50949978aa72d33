/*
 * Static helpers for rewriting dom4j configuration trees: moving matched elements together with
 * the comments directly above them, renaming or removing attributes, appending node lists to a
 * parent, and turning an xsi:schemaLocation value into an ordered map and back. detach and addAll
 * pair up, since detach returns its nodes in document order with each comment block ahead of its
 * element, and addAll appends them in that order.
 */
package com.bradato.commandline.config;

import com.bradato.util.StringUtils;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.AbstractComment;

public class ConfigurationUpgradeUtils {

    /**
     * Removes every element the xpath selects under el and returns them, each preceded by the
     * comment nodes lying between it and the previous element sibling. Indexes are read after
     * earlier matches are detached, so they match the current content. Example: children [E1, C1,
     * C2, E2] with E2 matched gives prevIdx 0, collects C1 and C2, detaches them, then E2,
     * returning [C1, C2, E2].
     */
    @SuppressWarnings("unchecked")
    public static List<Node> detach(Element el, String xpath) {
        List<Node> res = new ArrayList<Node>();
        List<Element> els = (List) el.selectNodes(xpath);
        for (Element n : els) {
            int nIdx = el.indexOf(n);
            int resLast = res.size()-1;
            // Ends as the index of the last element sibling before n, or 0 when there is none.
            int prevIdx = 0;
            for (int i=0; i<nIdx; i++) {
                if (el.node(i) instanceof Element) {
                    prevIdx = i;
                }
            }
            for (int i=prevIdx+1; i<nIdx; i++) {
                if (el.node(i) instanceof AbstractComment) {
                    res.add(el.node(i));  //keep comments directly above to stay with it
                }
            }
            for (int i=resLast+1; i<res.size(); i++) {
                res.get(i).detach(); //if we had some elements after the last res element, we cannot preserve
                //those comments they will go with this element.
            }
            res.add(n.detach());
        }
        return res;
    }

    /**
     * Does nothing when the element has no attribute called name.
     */
    public static void renameAttribute(Element el, String name, String newName) {
        Attribute a = el.attribute(name);
        if (a != null) {
            a.detach();
            el.addAttribute(newName, a.getValue());
        }
    }

    /**
     * Returns the detached attribute, or null when the element has no such attribute.
     */
    public static Attribute removeAttribute(Element el, String name) {
        Attribute a = el.attribute(name);
        if (a != null) {
            a.detach();
        }
        return a;
    }

    /**
     * Appends in argument order and then list order, so output from detach keeps each comment
     * above its element.
     */
    public static void addAll(Element parentEl, List<? extends Node>... lists) {
        for (List<? extends Node> els : lists) {
            for (Node el : els) {
                parentEl.add(el);
            }
        }
    }

    /**
     * Converts the xsi:schemaLocation value into a map
     */
    public static Map<String,String> getMapFromSchemaAttribute(Attribute schemaAttribute) {
        // Insertion order is kept so attributeFromMap writes the pairs back in their original
        // order.
        Map<String, String> map = new LinkedHashMap<>();
        if(schemaAttribute != null && schemaAttribute.getValue() != null) {
            String[] values = StringUtils.split(schemaAttribute.getValue().trim());
            // Even positions are namespaces and the following value is the location; with an odd
            // count the last token is dropped, e.g. "a x b" gives {a=x}. A repeated key keeps its
            // first position with the later value.
            for (int i=0; i< values.length-1; i+=2) {
                map.put(values[i], values[i+1]);
            }
        }
        return map;
    }

    /**
     * Sets the value of a simple attribute from a map key=ns
     */
    public static void attributeFromMap(Attribute attr, Map<String,String> map) {
        if(attr == null) {
            return;
        }
        // Writes the entries as key and value, all separated by single spaces, e.g. {a=x, b=y}
        // becomes "a x b y", the layout getMapFromSchemaAttribute reads; an empty map gives an
        // empty value.
        attr.setValue(Joiner.on(" ").withKeyValueSeparator(" ").join(map));
    }

}
