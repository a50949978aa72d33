package com.bradato.app.config.modelutils;

import com.bradato.admin.api.model.TransportDefinition;
import com.bradato.agent.model.ConfigurationChangeSet;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.ConfigurationFactory;
import com.bradato.bus.transport.Transport;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.property.AbstractProperty;
import com.bradato.util.XMLUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.tree.DefaultElement;

public class TransportElement {
    public static final String TRANSPORT_XSD_TYPE = "http://www.bradato.com/configuration/type/transportType";

    /** Computes a diff between projects.  Neither project should be null, and their changes should have been applied. */
    public static List<ConfigurationChangeSet<TransportDefinition>> diff(Configuration cfg1, Configuration cfg2) {
        List<ConfigurationChangeSet<TransportDefinition>> res = new ArrayList<ConfigurationChangeSet<TransportDefinition>>();
        for (Map.Entry<Class<? extends Transport<?, ?>>, TransportDefinition> entry : cfg1.getTransportClasses().entrySet()) {
            if (cfg2.getTransportClasses().containsKey(entry.getKey())) {
                TransportDefinition newDef = cfg2.getTransportClasses().get(entry.getKey());
                if (!entry.getValue().equals(newDef)) {
                    res.add(new ConfigurationChangeSet<TransportDefinition>(entry.getValue(), newDef));
                }
            } else {
                res.add(new ConfigurationChangeSet<TransportDefinition>(entry.getValue(), null));
            }
        }
        for (Map.Entry<Class<? extends Transport<?, ?>>, TransportDefinition> entry : cfg2.getTransportClasses().entrySet()) {
            if (!cfg1.getTransportClasses().containsKey(entry.getKey())) {
                res.add(new ConfigurationChangeSet<TransportDefinition>(null, entry.getValue()));
            }
        }
        return res;
    }

    /**
     * Parses all "transport" elements in {@code doc} and adds {@link TransportDefinition} objects to the map {@code cfg.transportClasses}.
     * @param doc Parsed XML representing project transport-transformer components.  Must not be null.
     * @param cfg Project being updated.  Must not be null.
     * @throws BradatoException If the configuration cannot be parsed.
     */
    @SuppressWarnings("unchecked")
    public static void configure(Document doc, Configuration cfg) throws BradatoException {
        List<Element> transportEls = new ArrayList<Element>((List) doc.selectNodes("/bradato/transports/transport"));
        transportEls.addAll((List) doc.selectNodes("/transport"));

        for (Element el : transportEls) {
            Boolean override = Boolean.valueOf(el.attributeValue("override", "false"));
            TransportDefinition td = fromElement(el);
            if (cfg.getTransportClasses().containsKey(td.getTransportClass()) && !override) {
                throw new BradatoException(ConfigurationError.GENERAL_ERROR,
                    "Transport '%s' is already defined.  You must add override=\"true\" to replace existing transport.", td.getTransportClass());
            }
            cfg.getTransportClasses().put(td.getTransportClass(), td);
        }
    }

    /** Returns the xml Element representation of a transport transformer. */
    public static Element getConfigurationAsElement(TransportDefinition tdef) {
        Element el = new DefaultElement("transport", new Namespace("", TRANSPORT_XSD_TYPE));
        el.addAttribute("class", tdef.getTransportClass().getName());
        Element propsEl = el.addElement("properties");
        for (AbstractProperty<?> prop : tdef.getProperties()) {
            Element child = prop.toXml(propsEl);
            XMLUtils.changeNamespace(child, new Namespace("", "http://www.bradato.com/configuration/type/componentType"));
        }
        return el;
    }

    /** Creates and returns a new transport from a transport element.
     * @throws BradatoException If the transport class cannot be found or its properties cannot be parsed. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static TransportDefinition fromElement(Element el) throws BradatoException {
        String transClassName = el.attributeValue("class");
        try {
            Class<? extends Transport<?, ?>> clazz = (Class<? extends Transport<?, ?>>) Class.forName(transClassName).asSubclass(Transport.class);
            ArrayList<AbstractProperty<?>> aprops = new ArrayList<>();
            for (Element subel : (List<Element>) (List) el.selectNodes("*[local-name()=\"properties\"]/*")) {
                aprops.addAll(ConfigurationFactory.parsePropertyElement(null, subel, null, null));
            }
            return new TransportDefinition((Class) clazz, (List) aprops);
        } catch (ClassNotFoundException ex) {
            throw new BradatoException(ConfigurationError.GENERAL_ERROR, ex, "Class [%s] not found for transport-transformer %s", el.attributeValue("class"),
                el.attributeValue("name"));
        }
    }

}
