package com.bradato.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.XPath;
import org.dom4j.io.DOMReader;
import org.dom4j.io.DOMWriter;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * XML helpers over dom4j and the W3C DOM: parsing, conversion between the two, printing, lookups
 * in the namespace of a node, and XSLT.
 */
public final class XMLUtils {

    /** The prefix that lookup paths use for the namespace of the node they start from. */
    private static final String NODE_PREFIX = "def";

    /** A path of plain steps: [/]step/step where a step is [prefix:]name or *. */
    private static final Pattern SIMPLE_PATH = Pattern.compile("/?(?:[\\w.\\-]+:)?(?:[\\w.\\-]+|\\*)(?:/(?:[\\w.\\-]+:)?(?:[\\w.\\-]+|\\*))*");

    /** An element name test with the node prefix, as it appears in a general path. */
    private static final Pattern NODE_STEP = Pattern.compile("(?<![@\\w.\\-])(?<!attribute::)" + NODE_PREFIX + ":([\\w.\\-]+)");

    private XMLUtils() {
    }

    private static SAXReader reader() {
        SAXReader reader = new SAXReader();
        try {
            // These features stop the parser from loading an external DTD or resolving external
            // entities, so parsing reads only the given text or stream.
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // a parser without these features reads as it does by default
        }
        return reader;
    }

    /** Parses XML text. */
    public static Document parse(String xml) throws DocumentException {
        return reader().read(new StringReader(xml));
    }

    /** Parses XML text. */
    public static Document createDocument(String xml) throws DocumentException {
        return parse(xml);
    }

    /** Parses XML from a stream, which is not closed. */
    public static Document createDocument(InputStream in) throws DocumentException {
        return reader().read(in);
    }

    /** Parses an XML file. */
    public static Document createDocument(File file) throws FileNotFoundException, DocumentException {
        try (InputStream in = new FileInputStream(file)) {
            // The file URI given as system id lets relative references in the document resolve
            // against the file's location.
            return reader().read(in, file.toURI().toString());
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new DocumentException("Cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    /** @return a new empty document */
    public static Document createDocument() {
        return DocumentHelper.createDocument();
    }

    /** @return the W3C document as a dom4j document */
    public static Document createDocument(org.w3c.dom.Document doc) {
        return new DOMReader().read(doc);
    }

    /** @return the dom4j document as a W3C document */
    public static org.w3c.dom.Document createDocumentW3C(Document doc) {
        try {
            return new DOMWriter().write(doc);
        } catch (DocumentException e) {
            throw new IllegalArgumentException("Cannot convert the document: " + e.getMessage(), e);
        }
    }

    /** @return a new empty namespace-aware W3C document */
    public static org.w3c.dom.Document createW3cDocument() {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Namespace awareness keeps namespace URIs and local names on elements created in or
            // imported into this document.
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("No XML document builder available", e);
        }
    }

    /** @return a new element without namespace */
    public static Element createElement(String name) {
        return DocumentHelper.createElement(name);
    }

    /** @return a W3C copy of the dom4j element, as the root of its own document */
    public static org.w3c.dom.Element createElement(Element el) {
        Document doc = DocumentHelper.createDocument();
        // The element is copied because it may already have a parent, and dom4j does not make an
        // element with a parent the root of another document. The original stays where it is.
        doc.setRootElement(el.createCopy());
        return createDocumentW3C(doc).getDocumentElement();
    }

    /** @return a dom4j copy of the W3C element, as the root of its own document */
    public static Element createElement(org.w3c.dom.Element el) {
        org.w3c.dom.Document w3c = createW3cDocument();
        // importNode makes a deep copy owned by the new document. The DOM does not allow appending
        // a node owned by another document.
        w3c.appendChild(w3c.importNode(el, true));
        return createDocument(w3c).getRootElement();
    }

    /**
     * Puts the element and all elements below it in the given namespace.
     */
    public static void changeNamespace(Element el, Namespace ns) {
        // Only element names change; attributes keep their namespaces. The recursion goes as deep
        // as the tree.
        el.setQName(QName.get(el.getName(), ns));
        for (Element child : el.elements()) {
            changeNamespace(child, ns);
        }
    }

    /**
     * Selects the elements on a path from the node, where the prefix def: stands for the namespace
     * of the node (for a document, of its root element) or for none: the children of a root in the
     * configuration namespace are unqualified.
     */
    public static List<Element> selectNodesInNodeNamespace(Node node, String path) {
        String uri = namespaceOf(node);
        if (SIMPLE_PATH.matcher(path).matches()) {
            return walk(node, path, uri);
        }
        XPath xpath = node.createXPath(NODE_STEP.matcher(path).replaceAll("*[self::" + NODE_PREFIX + ":$1 or self::$1]"));
        xpath.setNamespaceURIs(Collections.singletonMap(NODE_PREFIX, uri));
        List<Element> res = new ArrayList<Element>();
        // Results that are not elements, such as attributes or text selected by the path, are
        // dropped.
        for (Node n : xpath.selectNodes(node)) {
            if (n instanceof Element) {
                res.add((Element) n);
            }
        }
        return res;
    }

    /**
     * @return the first element on the path (see {@link #selectNodesInNodeNamespace}), or null
     */
    public static Element selectSingleNodeInNodeNamespace(Node node, String path) {
        List<Element> res = selectNodesInNodeNamespace(node, path);
        // This is the first element in walk or XPath result order.
        return res.isEmpty() ? null : res.get(0);
    }

    private static String namespaceOf(Node node) {
        if (node instanceof Document) {
            Element root = ((Document) node).getRootElement();
            return root == null ? "" : root.getNamespaceURI();
        }
        if (node instanceof Element) {
            return ((Element) node).getNamespaceURI();
        }
        // An attribute or other child node takes the namespace of its parent element. A node
        // without a parent, or a document without a root, has no namespace.
        return node.getParent() != null ? node.getParent().getNamespaceURI() : "";
    }

    private static List<Element> walk(Node node, String path, String uri) {
        List<Element> current = new ArrayList<Element>();
        String rel = path;
        if (path.startsWith("/")) {
            Document doc = node instanceof Document ? (Document) node : node.getDocument();
            Element root = doc == null ? rootOf(node) : doc.getRootElement();
            rel = path.substring(1);
            String[] steps = rel.split("/");
            // An absolute path always starts at the root of the node's document, whatever node is
            // given, and its first step must match that root. A node outside any document uses its
            // topmost ancestor instead. For /config/item the root is tested against config, then
            // its item children are collected.
            if (root == null || !matches(root, steps[0], uri)) {
                return current;
            }
            current.add(root);
            rel = rel.indexOf('/') < 0 ? "" : rel.substring(rel.indexOf('/') + 1);
        } else if (node instanceof Document) {
            Element root = ((Document) node).getRootElement();
            if (root == null) {
                return current;
            }
            String[] steps = rel.split("/");
            if (!matches(root, steps[0], uri)) {
                return current;
            }
            current.add(root);
            rel = rel.indexOf('/') < 0 ? "" : rel.substring(rel.indexOf('/') + 1);
        } else {
            // From any other node the steps select children of the node, which must then be an
            // element.
            current.add((Element) node);
        }
        if (!rel.isEmpty()) {
            // Each step replaces the current set with the matching children of all its elements,
            // in order. Since each child has one parent, no element appears twice.
            for (String step : rel.split("/")) {
                List<Element> next = new ArrayList<Element>();
                for (Element e : current) {
                    for (Element child : e.elements()) {
                        if (matches(child, step, uri)) {
                            next.add(child);
                        }
                    }
                }
                current = next;
            }
        }
        return current;
    }

    private static Element rootOf(Node node) {
        Element e = node instanceof Element ? (Element) node : node.getParent();
        while (e != null && e.getParent() != null) {
            e = e.getParent();
        }
        return e;
    }

    private static boolean matches(Element el, String step, String nodeUri) {
        // A bare * matches every element, whatever its namespace.
        if (step.equals("*")) {
            return true;
        }
        int colon = step.indexOf(':');
        String name = colon < 0 ? step : step.substring(colon + 1);
        String uri;
        // An unprefixed name matches only elements in no namespace.
        if (colon < 0) {
            uri = "";
        } else if (step.substring(0, colon).equals(NODE_PREFIX)) {
            // def: accepts an unqualified element as well as one in the node's namespace, so def:x
            // matches x in either, and def:* matches any name in either.
            uri = el.getNamespaceURI().isEmpty() ? "" : nodeUri;
        } else {
            // Any other prefix resolves against the declarations in scope at the candidate
            // element. An undeclared prefix leaves uri null, so nothing matches.
            Namespace ns = el.getNamespaceForPrefix(step.substring(0, colon));
            uri = ns == null ? null : ns.getURI();
        }
        return (name.equals("*") || name.equals(el.getName())) && uri != null && uri.equals(el.getNamespaceURI());
    }

    /** @return the node as indented XML */
    public static String prettyPrint(Node node) {
        StringWriter w = new StringWriter();
        try {
            prettyPrint(w, node);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return w.toString();
    }

    /** Writes the node as indented XML; the writer is flushed, not closed. */
    public static void prettyPrint(Writer out, Node node) throws IOException {
        prettyPrint(out, node, false);
    }

    /**
     * Writes the node as indented XML and flushes the writer.
     *
     * @param close whether to close the writer afterwards
     */
    public static void prettyPrint(Writer out, Node node, boolean close) throws IOException {
        OutputFormat format = OutputFormat.createPrettyPrint();
        // This is the encoding named in the XML declaration. A Writer takes characters, so
        // whatever turns them into bytes must use the same encoding.
        format.setEncoding("UTF-8");
        XMLWriter writer = new XMLWriter(out, format);
        try {
            writer.write(node);
            writer.flush();
        } finally {
            // The writer is closed even when writing fails.
            if (close) {
                out.close();
            }
        }
    }

    /**
     * @param indent the number of spaces per level; 0 writes without line breaks
     * @return the W3C document as XML text, without XML declaration
     */
    public static String prettyPrint(org.w3c.dom.Document doc, int indent) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            // With indent 0 or less, INDENT stays off and no line breaks are added.
            if (indent > 0) {
                t.setOutputProperty(OutputKeys.INDENT, "yes");
                // The Apache-namespaced property sets the spaces per level for transformers that
                // read it. INDENT alone leaves the width to the transformer.
                t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", Integer.toString(indent));
            }
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(w));
            return w.toString();
        } catch (TransformerException e) {
            throw new IllegalArgumentException("Cannot print the document: " + e.getMessage(), e);
        }
    }

    /**
     * Writes the object's XML form (see {@link XMLSerializer}) transformed by the XSLT read from
     * the stream.
     */
    public static void transform(Object value, InputStream xslt, OutputStream out) throws IOException {
        // The whole object is serialized into memory before the stylesheet runs. Neither the
        // stylesheet stream nor the output is closed here.
        String xml = XMLSerializer.getInstance().serialize(value);
        try {
            // The stylesheet is compiled anew on each call.
            Transformer t = TransformerFactory.newInstance().newTransformer(new StreamSource(xslt));
            t.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
        } catch (TransformerException e) {
            throw new IOException("XSLT transformation failed: " + e.getMessage(), e);
        }
    }
}
