/*
 * Checks the XML helpers. The def prefix in a path is bound to the namespace of the node the path
 * starts from, so paths find elements of that namespace and miss those of another namespace or
 * with no prefix at all. A second test shows a path with a predicate still finds unqualified
 * children under a prefixed root. The last test converts to W3C DOM and back, pretty-prints and
 * reparses, and checks nothing was lost.
 */
package com.bradato.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.Test;

public class XMLUtilsTest {

    /**
     * The root and the configuration tree share one namespace, while the other element declares a
     * second namespace for itself and its module.
     */
    private static final String CONFIG = "<bradato xmlns='http://www.bradato.com/configuration'>"
            + "<configuration><modules><module name='a' active='true'/><module name='b'/></modules></configuration>"
            + "<other xmlns='urn:x'><module name='c'/></other></bradato>";

    @Test
    public void pathsUseTheNamespaceOfTheNode() throws Exception {
        Document doc = XMLUtils.parse(CONFIG);
        // Starting from the document, def stands for the root's namespace.
        Element cfg = XMLUtils.selectSingleNodeInNodeNamespace(doc, "/def:bradato/def:configuration");
        List<Element> modules = XMLUtils.selectNodesInNodeNamespace(cfg, "def:modules/def:module");
        assertEquals(2, modules.size());
        assertEquals("b", modules.get(1).attributeValue("name"));
        // elements of another namespace are not matched
        assertNull(XMLUtils.selectSingleNodeInNodeNamespace(doc, "/def:bradato/def:other"));
        // A name without a prefix asks for an element in no namespace, and the root has one, so
        // nothing is found.
        assertNull(XMLUtils.selectSingleNodeInNodeNamespace(doc, "/bradato"));
        Element other = (Element) doc.getRootElement().elements().get(1);
        // Starting from the other element binds def to its namespace, so module c is found there.
        assertEquals("c", XMLUtils.selectSingleNodeInNodeNamespace(other, "def:module").attributeValue("name"));
    }

    @Test
    public void pathsWithAPredicateFindUnqualifiedChildrenOfTheRoot() throws Exception {
        // Only the root is in the namespace; the modules and module elements below it have no
        // namespace at all.
        Document doc = XMLUtils.parse("<c:bradato xmlns:c='http://www.bradato.com/configuration'>"
                + "<modules><module name='a'/><module name='b'/></modules></c:bradato>");
        assertEquals(2, XMLUtils.selectNodesInNodeNamespace(doc, "/def:bradato/def:modules/def:module").size());
        assertEquals("b", XMLUtils.selectSingleNodeInNodeNamespace(doc, "/def:bradato/def:modules/def:module[@name='b']").attributeValue("name"));
    }

    @Test
    public void domConversionsAndPrintingKeepTheContent() throws Exception {
        Document doc = XMLUtils.parse(CONFIG);
        // The converted W3C element must keep the namespace of the dom4j root.
        org.w3c.dom.Element w3c = XMLUtils.createElement(doc.getRootElement());
        assertEquals("http://www.bradato.com/configuration", w3c.getNamespaceURI());
        Element back = XMLUtils.createElement(w3c);
        String printed = XMLUtils.prettyPrint(back);
        Document reparsed = XMLUtils.parse(printed);
        // The pattern matches both children of the root, showing the reprinted text kept them.
        assertEquals(2, XMLUtils.selectNodesInNodeNamespace(reparsed, "/def:bradato/*").size());
        // A path without a leading slash, evaluated from the document, also finds the root and the
        // first module below it.
        assertEquals("a", XMLUtils.selectSingleNodeInNodeNamespace(reparsed, "def:bradato/def:configuration/def:modules/def:module").attributeValue("name"));
    }
}
