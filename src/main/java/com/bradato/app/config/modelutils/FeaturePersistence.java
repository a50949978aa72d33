/*
 * Converts system features between XML and JAXB-bound SystemFeature objects, and wraps features
 * with their module's metadata. The singleton's constructor scans installed modules once to build
 * three things: a JAXB context over every registered feature class, a class-name-to-module map,
 * and a namespace-URI-to-upgrade-source map. Later calls only read these. Reading goes from
 * readFromDocument to readFromElement, which strip a features wrapper and then unmarshal.
 * writeToDocument marshals to a W3C DOM, moves the result under a new ff:features root, and
 * rewrites namespace prefixes and xsi:schemaLocation using the owning module's upgrade source.
 */
package com.bradato.app.config.modelutils;

import com.bradato.app.config.feature.SystemFeatureContainer;
import com.bradato.app.config.modules.ModuleInfo;
import com.bradato.app.config.modules.Modules;
import com.bradato.commandline.config.ConfigurationUpgradeSource;
import com.bradato.configuration.features.base.SystemFeature;
import com.bradato.platform.util.ReflectionUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.util.BradatoLogger;
import com.bradato.util.XMLUtils;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.UnmarshalException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * Utility to read and write configuration features to and from xml.
 *
 */
public class FeaturePersistence {
    private static final BradatoLogger LOG = BradatoLogger.getLogger(FeaturePersistence.class);

    /**
     * Built once over the installed feature classes; a feature class outside this set cannot be
     * unmarshalled or marshalled by this instance.
     */
    private final JAXBContext jaxbContext;
    /**
     * Keyed by fully qualified feature class name as listed in each module's feature map;
     * createSystemFeatureContainer uses it to find the owning module.
     */
    private final Map<String, ModuleInfo> featureModelToInfoMap = new HashMap<>();
    /**
     * Keyed by the namespace URI of each module's upgrade source; writeToDocument rejects a
     * feature whose namespace has no entry here.
     */
    private final Map<String, ConfigurationUpgradeSource> upgradeSources = new HashMap<>();
    /**
     * Namespace of the features wrapper; readFromDocument compares only its URI, so any prefix on
     * input is accepted.
     */
    private final Namespace ffNs = new Namespace("ff", "http://www.bradato.com/configuration/config");

    /** Singleton instance. */
    public static final FeaturePersistence instance = new FeaturePersistence();

    private FeaturePersistence() {
        LOG.debug("initialization start");
        try {
            List<Class<? extends SystemFeature>> modelObjects = new ArrayList<>();
            // Runs during class initialization through the static instance, so a
            // BradatoRuntimeException thrown here reaches callers wrapped in an
            // ExceptionInInitializerError on first use of the class.
            for (ModuleInfo info : Modules.getInstalledModules().values()) {
                if (info.getConfigurationUpgradeClass() != null) {
                    try {
                        ConfigurationUpgradeSource cus = (ConfigurationUpgradeSource) ReflectionUtils.newInstance(info.getConfigurationUpgradeClass());
                        // Upgrade sources without a namespace are instantiated but not registered,
                        // so they play no part in writeToDocument's namespace lookup.
                        if (cus.namespace() != null) {
                            upgradeSources.put(cus.namespace().getURI(), cus);
                        }
                    } catch (BradatoException nfe) {
                        throw new BradatoRuntimeException(PlatformError.CODE_ERROR, nfe, "ConfigurationUpgradeSource class [%s] for module [%s] not found", info.getConfigurationUpgradeClass(), info.getName());
                    }
                }
                for (String s : info.getFeatures().keySet()) {
                    // Each feature key is loaded as a SystemFeature subclass for the JAXB context;
                    // if two modules list the same class name, the later module replaces the
                    // earlier one in the module map.
                    modelObjects.add(ReflectionUtils.forName(s, SystemFeature.class));
                    featureModelToInfoMap.put(s, info);
                }
            }
            jaxbContext = JAXBContext.newInstance(modelObjects.toArray(new Class[0]));
        } catch (BradatoException | JAXBException e) {
            throw new BradatoRuntimeException(ConfigurationError.CLASS_NOT_FOUND, e, "Could not setup jaxb context for features");
        }
        LOG.debug("initialization complete");
    }

    @SuppressWarnings("unchecked")
    public SystemFeature readFromElement(Element el) throws BradatoException {
        // Only the first child of a features wrapper is used; an empty wrapper is left unchanged
        // and handed to the unmarshaller as is.
        if ("features".equals(el.getName())) {      // in case someone passes it in
            Iterator<Element> iter = el.elementIterator();
            if (iter.hasNext()) {
                el = iter.next();
            }
        }
        SystemFeature sf = null;
        try {
            // An UnmarshalException is reported together with the pretty-printed element, while
            // other JAXB failures carry only the element name.
            sf = (SystemFeature) jaxbContext.createUnmarshaller().unmarshal(XMLUtils.createElement(el));
        } catch (UnmarshalException cce) {
            throw new BradatoException(ConfigurationError.GENERAL_ERROR, cce, "Unknown feature %s cannot be processed: %s",
                el.getName(), XMLUtils.prettyPrint(el));
        } catch (JAXBException e) {
            throw new BradatoException(ConfigurationError.GENERAL_ERROR, e,
                "Failed to deserialize the feature: %s", el.getName());
        }

        return sf;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends SystemFeature> SystemFeatureContainer<T> createSystemFeatureContainer(T sf) {
        // The module is found by the feature's runtime class name, and every "module-" is removed
        // from the module name, so for example module-search becomes search.
        ModuleInfo info = featureModelToInfoMap.get(sf.getClass().getName());
        return new SystemFeatureContainer(info.getName().replace("module-", ""), sf, info.getFeatures().get(sf.getClass().getName()));
    }

    public SystemFeatureContainer<SystemFeature> createSystemFeatureContainer(Element el) throws BradatoException {
        SystemFeature sf = readFromElement(el);
        return createSystemFeatureContainer(sf);
    }

    /**
     * Uses the marshaller's default settings and adds none of the features wrapper or schema
     * locations that writeToDocument produces.
     */
    public String writeFeature(SystemFeature sf) throws BradatoException {
        StringWriter sw = new StringWriter();
        try {
            jaxbContext.createMarshaller().marshal(sf, sw);
        } catch (JAXBException e) {
            throw new BradatoException(ConfigurationError.GENERAL_ERROR, e,
                    "Failed to serialize the feature: %s", sf.getName());
        }
        return sw.toString();
    }

    public SystemFeature readFromDocument(Document doc) throws BradatoException {
        /*
         * Strip out the ff:features wrapper to get at the single feature element.
         */
        Element rootEl = doc.getRootElement();
        Element featureEl = rootEl;
        // A root in the ff namespace must hold exactly one child element, which becomes the
        // feature; any other root is treated as the feature itself.
        if (rootEl.getNamespace().getURI().equals(ffNs.getURI())) {
            @SuppressWarnings("unchecked")
            List<Element> els = rootEl.elements();
            if (els.size() == 0) {
                throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, "Feature xml file does not contain any features");
            }
            if (els.size() > 1) {
                throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, "Feature xml file contains more than one feature");
            }
            featureEl = els.get(0);
        }
        return readFromElement(featureEl);
    }

    @SuppressWarnings("unchecked")
    public Document writeToDocument(SystemFeature sf) throws BradatoException {
        org.w3c.dom.Document w3cDoc = XMLUtils.createW3cDocument();
        try {
            // Marshalling into a W3C DOM first lets the result be converted to dom4j and
            // restructured below.
            jaxbContext.createMarshaller().marshal(sf, w3cDoc);
        } catch (JAXBException e) {
            throw new BradatoException(ConfigurationError.GENERAL_ERROR, e,
                    "Failed to serialize the feature: %s", sf.getName());
        }
        w3cDoc.getNamespaceURI();
        Document doc = XMLUtils.createDocument(w3cDoc);
        /*
         * Wrap the marshalled feature in an ff:features root decorated with the xsi namespace and schema locations,
         * and move the feature's elements into the prefixed namespaces of the owning module.
         */

        Document odoc = XMLUtils.createDocument();
        Namespace xsiNs = new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        StringBuilder sloc = new StringBuilder("http://www.bradato.com/configuration/config http://www.bradato.com/configuration/config.xsd");
        // The ff and xsi prefixes are declared on the new root so that the wrapper and the
        // schemaLocation attribute can use them.
        Element rootEl = odoc.addElement(new QName("features", ffNs));
        rootEl.add(ffNs);
        rootEl.add(xsiNs);

        Element froot = doc.getRootElement();
        // Detaching is needed before re-parenting, because dom4j rejects adding an element that
        // still belongs to another parent or document.
        froot.detach();
        rootEl.add(froot);
        String featureNsUri = froot.getNamespaceURI();

        /*
         * Remove the namespace declarations from the feature root.
         */

        for (Iterator<Node> iter = froot.nodeIterator(); iter.hasNext();) {
            Node nd = iter.next();
            if (nd instanceof Namespace) {
                iter.remove();
            }
        }

        if (featureNsUri == null) {
            throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, "Feature %s has no default namespace", sf);
        }
        // The upgrade source supplies the prefixed namespace and the schema location written
        // below.
        ConfigurationUpgradeSource cus = upgradeSources.get(featureNsUri);
        if (cus == null) {
            throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, "Feature namespace %s is not in any loaded module", featureNsUri);
        }

        // For core-namespace features, elements in the base features namespace get the fbase
        // prefix and their schema pair is added before the module's own namespace is applied.
        if ("http://www.bradato.com/configuration/features/core".equals(featureNsUri)) {
            Namespace baseNs = new Namespace("fbase", "http://www.bradato.com/configuration/features/base");
            final String baseSchemaLoc = "http://www.bradato.com/configuration/features/baseFeatures.xsd";
            updateMatchingNamespace(froot, baseNs);
            rootEl.add(baseNs);
            sloc.append(" ");
            sloc.append(baseNs.getURI());
            sloc.append(" ");
            sloc.append(baseSchemaLoc);
        }
        // schemaLocation accumulates space-separated URI and location pairs: first config with
        // config.xsd, then optionally base, then the module's URI with its schemaLocation().
        updateMatchingNamespace(froot,  cus.namespace());
        rootEl.add(cus.namespace());
        sloc.append(" ");
        sloc.append(cus.namespace().getURI());
        sloc.append(" ");
        sloc.append(cus.schemaLocation());

        // The attribute is written with a literal xsi: prefix name and depends on the xsi
        // declaration added to the root above.
        rootEl.addAttribute("xsi:schemaLocation", sloc.toString());

        return odoc;
    }

    /*
     * Recursively puts every element whose namespace URI matches that of ns into ns, so it uses ns's prefix.
     */
    @SuppressWarnings("unchecked")
    private void updateMatchingNamespace(Element root, Namespace ns) {
        // Only the element's qualified name changes; attributes and text are untouched, and the
        // recursion visits every descendant whether or not its parent matched.
        if (root.getNamespaceURI().equals(ns.getURI())) {
            root.setQName(new QName(root.getName(), ns));
        }
        for (Element el : root.elements()) {
            updateMatchingNamespace(el, ns);
        }
    }


}
