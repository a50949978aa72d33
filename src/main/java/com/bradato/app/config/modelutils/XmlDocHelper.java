package com.bradato.app.config.modelutils;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Builder for XML Document objects for AIE config compliant docs.
 */
public class XmlDocHelper {

    public static final String GENERATED_COMMENT = "Generated: ";

    public static final String CONFIG_XSD_TYPE = "http://www.bradato.com/configuration/config";
    public static final String BEANS_XSD_TYPE = "http://www.springframework.org/schema/beans";
    public static final String COREFEATURES_XSD_TYPE = "http://www.bradato.com/configuration/features/core";
    public static final String SPRING_UTIL_XSD_TYPE = "http://www.springframework.org/schema/util";
    public static final String SPRING_SEC_XSD_TYPE = "http://www.springframework.org/schema/security";

    public static final Namespace SPRING_NS = new Namespace("spring", BEANS_XSD_TYPE);

    public static final Namespace UTIL_NS = new Namespace("util", SPRING_UTIL_XSD_TYPE);

    private final static Namespace XSI_NS = new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

    private static final QName SCHEMALOC = new QName("schemaLocation", XSI_NS);

    /**
     * Each entry is a namespace URI followed by its schema location, e.g. the beans URI then the
     * beans URI plus "/spring-beans.xsd"; the leading space lets it be appended to other
     * locations.
     */
    private static final String SPRING_LOCS =
        " " + BEANS_XSD_TYPE + " " + BEANS_XSD_TYPE + "/spring-beans.xsd"
        + " " + SPRING_UTIL_XSD_TYPE + " " + SPRING_UTIL_XSD_TYPE + "/spring-util.xsd"
        + " " + SPRING_SEC_XSD_TYPE + " " + SPRING_SEC_XSD_TYPE + "/spring-security-4.1.xsd"
        ;

    private final Document document = DocumentHelper.createDocument();

    private Element root;

    private static final String xsdBase = "http://www.bradato.com/configuration/";

    /** Returns a basic XmlDocHelper for config documents.  This method exists for clarity of reading. */
    public XmlDocHelper() {
        this(CONFIG_XSD_TYPE, null, "config.xsd");
    }

    /**
     * Builds a new XmlDocHelper with a new root element or attached to a given element tree and the specified namespace.
     * All the namespacesToAdd are added to the root element, as is the schemaLocation based on the xsdFiles.
     * @param namespace XML Namespace
     * @param rootIn Element to work on -- could be an element tree, or null for a new one
     * @param namespacesToAdd List of dom4j Namespaces to add to the element.
     * @param xsdFilesToAdd List of xsd fragment files (like config.xsd, configType.xsd, spring-beans.xsd)
     */
    public XmlDocHelper(Namespace namespace, Element rootIn,
        List<Namespace> namespacesToAdd, List<String> xsdFilesToAdd) {
        Namespace xsi = new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        StringBuilder sb = new StringBuilder();
        // Each file gives one pair: for "config.xsd" the pair is the config base URI plus
        // "config", then "classpath:/xsd/config.xsd".
        for (String f : xsdFilesToAdd) {
            sb.append(xsdBase);
            sb.append(f.replace(".xsd",  ""));
            sb.append(" classpath:/xsd/");
            sb.append(f);
            sb.append(" ");
        }
        if (sb.length() > 0) {
            // Each pair ends with a space, so the last one is removed; with no files the attribute
            // is an empty string.
            sb.setLength(sb.length() - 1);      // trim space separator
        }
        root = rootIn;
        final Namespace att = namespace;
        if (root == null) {
            root = DocumentHelper.createElement(new QName("bradato", att));
            // A newly created element has no parent; this keeps it free to be set as the document
            // root.
            root.setParent(null);
        } else {
            // A supplied element is detached from its old tree so it can become this document's
            // root; it keeps its local name but moves into the given namespace.
            root.detach();
            root.setQName(new QName(root.getName(), att));
        }

        if (namespacesToAdd != null) {
            for (Namespace ns : namespacesToAdd) {
                root.add(ns);
            }
        }
        root.add(xsi);
        root.addAttribute(new QName("schemaLocation", xsi), sb.toString());
        document.setRootElement(root);
    }


    /**
     * Builds a new XmlDocHelper with a new root element or attached to a given element tree and the specified namespace.
     * @param namespace XML Namespace
     * @param rootIn Element to work on -- could be an element tree, or null for a new one
     * @param xsdFile xsd fragment files (like config.xsd, configType.xsd, spring-beans.xsd).  "config.xsd" is a pretty common one.
     */
    public XmlDocHelper(String namespace, Element rootIn, String... xsdFile) {
        Namespace xsi = new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        StringBuilder sb = new StringBuilder();
        for (String f : xsdFile) {
            sb.append(xsdBase);
            sb.append(f.replace(".xsd",  ""));
            sb.append(" classpath:/xsd/");
            sb.append(f);
            sb.append(" ");
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);      // trim space separator
        }
        root = rootIn;
        final Namespace aieDefault = new Namespace("", namespace);
        if (root == null) {
            root = DocumentHelper.createElement(new QName("bradato", aieDefault));
            root.setParent(null);
        } else {
            root.detach();
            // Only the root is moved into the default namespace; its descendants keep their own
            // namespaces.
            root.setQName(new QName(root.getName(), aieDefault));
        }
        root.add(aieDefault);
        root.add(xsi);
        root.addAttribute(new QName("schemaLocation", xsi), sb.toString());
        document.setRootElement(root);
    }

    public Document getDocument() {
        return document;
    }

    public Element getRoot() {
        return root;
    }

    /**
     * Utility method to create an XML document around spring bean definitions.
     * Namespaces specified as beans, util, and sec.
     * Because this modifies the namespace it is synchronized.
     *
     * @param bean Either a single bean element or a beans element.
     * @return the document with a beans root element
     */
    public static synchronized Document createSpringBeansDocument(Element bean) {
        final Document doc = DocumentHelper.createDocument();
        final Namespace xsi = new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        // A beans element is reused as the root; anything else is wrapped in a new beans element.
        boolean alreadyBeans = bean.getName().equals("beans");
        Element r = DocumentHelper.createElement("beans");
        if (alreadyBeans) {
            r = bean;
        }
        r.setParent(null);
        r.add(xsi);
        if (!alreadyBeans) {
            r.add(bean);
        }
        // The beans namespace is declared as the default so unprefixed bean elements resolve to
        // it.
        r.add(new Namespace("", BEANS_XSD_TYPE));
        r.add(UTIL_NS);
        r.add(new Namespace("sec", SPRING_SEC_XSD_TYPE));
        r.addAttribute(SCHEMALOC, SPRING_LOCS);
        doc.setRootElement(r);
        return doc;
    }


}
