/*
 * Reads connector definitions from dom4j XML into a Configuration and writes a ConnectorDefinition
 * back out as an XML element. On the read side, configureConnectors passes each connector element
 * to parseConnector. parseConnector fills in name, description and labels, then calls
 * getConnectorProps once for the scanner child and once for the feeder child to get a class name
 * and a property map from ConfigurationFactory. Each finished definition is added to the
 * configuration after the delete, override and duplicate-name rules are applied. On the write
 * side, getConfigurationAsElement builds the connector element and calls addPart for scanner and
 * then feeder, optionally placing the elements in namespaces.
 */
package com.bradato.app.config.modelutils;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.ConfigurationFactory;
import com.bradato.platform.util.Pair;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.property.AbstractProperty;
import com.bradato.sdk.property.MapProperty;
import com.bradato.sdk.property.StringProperty;
import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.tree.DefaultElement;

public class ConnectorElement {
    /**
     * Namespace URI given to the connector element when getConfigurationAsElement is asked for
     * namespace-aware output.
     */
    public static final String CONNECTOR_XSD_TYPE = "http://www.bradato.com/configuration/type/connectorType";

    @SuppressWarnings("unchecked")
    public static void configureConnectors(Document doc, Configuration cfg) throws BradatoException {
        // Uses strict handling: a connector whose name already exists fails the call unless the
        // element itself carries override=true.
        configureConnectors(doc, cfg, false);
    }

    @SuppressWarnings("unchecked")
    public static void configureConnectors(Document doc, Configuration cfg, boolean automaticallyOverrideExistingComponents) throws BradatoException {

        // Connectors may sit under /bradato/connectors or be the document root itself; both sets
        // are gathered so either file layout is accepted, with the wrapped ones processed first.
        List<Element> connectorEls = new ArrayList<Element>((List) doc.selectNodes("/bradato/connectors/connector"));

        connectorEls.addAll((List) doc.selectNodes("/connector"));
        for (Element el : connectorEls) {
            ConnectorDefinition def = parseConnector(el);
            // With delete="true", any existing connector of this name is removed and nothing is
            // added; the element is still parsed first, so a failure in parseConnector still
            // propagates for a delete entry.
            boolean delete = Boolean.valueOf(el.attributeValue("delete", "false"));
            if (delete) {
                cfg.removeConnector(def.getName());
                continue;
            }
            // An explicit override removes the old entry without checking that it exists;
            // otherwise a name clash is settled by the caller's flag, either replacing or throwing
            // COMPONENT_EXISTS. For example, two elements both named x in one document, neither
            // with override, fail on the second unless automaticallyOverrideExistingComponents is
            // true.
            boolean override = Boolean.valueOf(el.attributeValue("override", "false"));
            if (override) {
                cfg.removeConnector(def.getName());
            } else if (cfg.getConnectorNames().contains(def.getName())) {
                if (automaticallyOverrideExistingComponents) {
                    cfg.removeConnector(def.getName());
                } else {
                    throw new BradatoException(ConfigurationError.COMPONENT_EXISTS, "Connector %s is already defined.  Use override=true to replace its definition",
                            new Object[] {def.getName()});
                }
            }
            // Reached for new names and after any removal above, so each name is added at most
            // once per element processed.
            cfg.addConnector(def);
        }

    }

    /** Parses a connector component, not including any enclosing <connectors> tag. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ConnectorDefinition parseConnector(Element connectorElem) throws BradatoException {
        ConnectorDefinition def = new ConnectorDefinition();

        // Attribute and child lookups yield null when absent, so a connector without a name or
        // description gets null fields here rather than an error.
        def.setName(connectorElem.attributeValue("name"));
        def.setDescription(connectorElem.elementText("description"));
        Element labelsElem = connectorElem.element("labels");
        if (labelsElem != null) {
            // Each labels/entry contributes its value attribute in document order, appended to the
            // list the new definition already holds.
            for (Element entryElem : labelsElem.elements("entry")) {
                def.getLabels().add(entryElem.attributeValue("value"));
            }
        }

        // Scanner and feeder are handled the same way; when getConnectorProps returns null, that
        // part's class and properties are left unset.
        Pair<String, BaseTypesMap<String, Object>> pair = getConnectorProps(connectorElem, "scanner");
        if (pair != null) {
            def.setScannerClass(pair.getFirst());
            def.setScannerProperties((BaseTypesMap) pair.getSecond());
        }

        pair = getConnectorProps(connectorElem, "feeder");
        if (pair != null) {
            def.setFeederClass(pair.getFirst());
            def.setFeederProperties((BaseTypesMap) pair.getSecond());
        }
        return def;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Pair<String, BaseTypesMap<String, Object>> getConnectorProps(Element connectorsElem, String childName) throws BradatoException {
        // The named child is passed as-is and may be null when the connector lacks it; a null list
        // from the factory is the only case in which this method returns null.
        List<AbstractProperty<?>> list = ConfigurationFactory.parsePropertyElement(null, connectorsElem.element(childName), null, null);
        if (list == null) {
            return null;
        }
        Pair<String, BaseTypesMap<String, Object>> pair = new Pair();

        // A string property is taken as the class name and a map property as the property map; if
        // several of one kind appear, the last one wins, and if none appears that half of the pair
        // is not set here.
        for (AbstractProperty<?> p : list) {
            if (p instanceof StringProperty) {
                pair.setFirst(((StringProperty) p).getValue()); // assume is class
            }
            if (p instanceof com.bradato.sdk.property.MapProperty<?>) {
                MapProperty<AbstractProperty<?>> mapProp = (MapProperty) p;
                pair.setSecond(mapProp.toMap()); // assume is properties
            }
        }
        return pair;
    }

    /** Marshals a connector definition into a dom4j element.  If useNamespace, the elements and attributes have namespace info. */
    public static Element getConfigurationAsElement(ConnectorDefinition def, boolean useNamespace) {
        Element connElem;
        if (useNamespace) {
            // An empty prefix makes this the default namespace, and addPart reuses the parent's
            // namespace for the scanner and feeder children.
            connElem = new DefaultElement(new QName("connector", new Namespace("", CONNECTOR_XSD_TYPE)));
        } else {
            connElem = new DefaultElement("connector");
        }
        connElem.addAttribute("name", def.getName());
        if (StringUtils.isNotBlank(def.getDescription())) {
            connElem.addElement("description").setText(def.getDescription());
        }

        // Labels are written only when non-empty, matching parseConnector, which treats a missing
        // labels element as no labels.
        if (def.getLabels() != null && !def.getLabels().isEmpty()) {
            Element labelsElem = connElem.addElement("labels");
            for (String label : def.getLabels()) {
                labelsElem.addElement("entry").addAttribute("value", label);
            }
        }

        /*
         * Special case in the namespace awareness: if the xml is meant to be ns aware, the properties child uses the componentType namespace.
         */
        Namespace propspace = null;
        if (useNamespace) {
            propspace = new Namespace("", "http://www.bradato.com/configuration/type/componentType");
        }

        // Scanner is written before feeder, the same order in which parseConnector reads them.
        addPart(connElem, "scanner", def.getScannerClass(), def.getScannerProperties(), propspace);
        String feederClass = def.getFeederClass();
        addPart(connElem, "feeder", feederClass, def.getFeederProperties(), propspace);

        return connElem;
    }

    @SuppressWarnings("unchecked")
    private static void addPart(Element parent, String elementName, String className, Map<String, AbstractProperty<?>> props, Namespace namespace) {
        // The part is skipped only when both the class and the properties are absent; for example,
        // a feeder with a class but no properties still yields a feeder element with a class
        // attribute and no properties child.
        if (StringUtils.isBlank(className) && (props == null || props.isEmpty())) {
            return;
        }
        // Takes the parent's namespace so scanner and feeder share the connector element's
        // namespace, or have none when useNamespace was false.
        Element elem = parent.addElement(new QName(elementName, parent.getNamespace()));
        if (StringUtils.isNotBlank(className)) {
            elem.addAttribute("class", className);
        }

        if (props != null && !props.isEmpty()) {
            // In the non-namespaced case the namespace is null, giving an unqualified properties
            // element; each property then writes itself into it through toXml, in the map's
            // iteration order.
            Element propsElem = elem.addElement(new QName("properties", namespace));
            for (Map.Entry<String, AbstractProperty<?>> entry : props.entrySet()) {
                entry.getValue().toXml(propsElem);
            }
        }
    }

}
