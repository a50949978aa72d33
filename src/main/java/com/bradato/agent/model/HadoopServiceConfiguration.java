package com.bradato.agent.model;

import com.bradato.util.XMLUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * The settings of one Hadoop service of the cluster (HDFS, YARN, HBase): the Hadoop client
 * properties that reach it, written in the topology as
 * <code>&lt;property name="..." value="..."/&gt;</code> children of the service's element.
 */
public abstract class HadoopServiceConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Insertion order makes addToElement write properties back in topology order. A replaced
     * property keeps its first position.
     */
    private final Map<String, String> properties = new LinkedHashMap<String, String>();

    /** @return the Hadoop client properties of the service, in the order given */
    public Map<String, String> getProperties() {
        // This is the live map, so changes made through it change the configuration.
        return properties;
    }

    /**
     * Reads the property children of the element into the configuration; a property already
     * set is replaced.
     */
    protected static <T extends HadoopServiceConfiguration> T read(Element elem, T cfg) {
        for (Element prop : XMLUtils.selectNodesInNodeNamespace(elem, "def:property")) {
            cfg.getProperties().put(prop.attributeValue("name"), prop.attributeValue("value"));
        }
        return cfg;
    }

    /** Writes the properties as property children of the element. */
    public void addToElement(Element elem) {
        for (Map.Entry<String, String> e : properties.entrySet()) {
            Element prop = elem.addElement("property");
            prop.addAttribute("name", e.getKey());
            prop.addAttribute("value", e.getValue());
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Classes must match exactly, so HDFS and YARN settings with the same properties are not
        // equal.
        return obj != null && obj.getClass() == getClass() && properties.equals(((HadoopServiceConfiguration) obj).properties);
    }

    @Override
    public int hashCode() {
        return properties.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + properties;
    }
}
