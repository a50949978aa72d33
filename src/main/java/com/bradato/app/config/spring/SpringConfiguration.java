package com.bradato.app.config.spring;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The Spring part of a configuration: the Spring bean files it names, the bean elements written
 * inside its configuration files, and beans added in code. They are all loaded into the
 * configuration's {@link PsbApplicationContext}.
 */
public class SpringConfiguration implements Cloneable {
    private List<URI> springBeanFiles = new ArrayList<URI>();
    /**
     * elements and elementSources are parallel: elementSources.get(i) is the file of
     * elements.get(i). Every add must append to both.
     */
    private List<Element> elements = new ArrayList<Element>();
    private List<URI> elementSources = new ArrayList<URI>();
    private Map<String, Object> beans = new LinkedHashMap<String, Object>();

    /** Adds a Spring bean file to load; a file added twice is loaded once. */
    public void addSpringBeanFile(URI uri) {
        // Duplicates are judged by URI.equals.
        if (!springBeanFiles.contains(uri)) {
            springBeanFiles.add(uri);
        }
    }

    /** @return the Spring bean files loaded into the configuration's context, in order */
    public List<URI> getChildSpringBeanFiles() {
        // The live list is returned; changes to it change this configuration.
        return springBeanFiles;
    }

    /**
     * Adds bean definition elements found in a configuration file. The elements are copied, so
     * later changes to the document do not change them.
     *
     * @param srcUri the file they were read from, null if unknown
     */
    public void addBeansFromElement(URI srcUri, List<? extends Node> nodes) {
        for (Node n : nodes) {
            if (n instanceof Element) {
                // Nodes that are not elements (text, comments) are skipped, and they get no entry
                // in elementSources.
                elements.add(((Element) n).createCopy());
                elementSources.add(srcUri);
            }
        }
    }

    /** @return the bean definition elements, in the order they were added */
    public List<Element> getElements() {
        return elements;
    }

    /** @return the file the element at that position was read from, or null */
    URI getElementSource(int index) {
        // Throws IndexOutOfBoundsException for an index outside getElements().
        return elementSources.get(index);
    }

    /** @return the beans added in code, by name */
    public Map<String, Object> getBeans() {
        return beans;
    }

    /** Copies the lists; elements are copied, beans made in code are shared. */
    @Override
    public SpringConfiguration clone() {
        try {
            // super.clone copies only references. Every collection is replaced below, so the clone
            // and the original share no list or map.
            SpringConfiguration res = (SpringConfiguration) super.clone();
            res.springBeanFiles = new ArrayList<URI>(springBeanFiles);
            res.elements = new ArrayList<Element>(elements.size());
            for (Element e : elements) {
                res.elements.add(e.createCopy());
            }
            res.elementSources = new ArrayList<URI>(elementSources);
            // New map, same bean objects.
            res.beans = new LinkedHashMap<String, Object>(beans);
            return res;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
