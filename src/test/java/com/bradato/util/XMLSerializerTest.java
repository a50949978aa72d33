/*
 * Round-trips values through XMLSerializer. Exceptions keep their error code, message, stack and
 * cause chain; a class marked UseDefaultConverter is written field by field without Java
 * serialization; XML read into a dom4j element deserializes like text; and a schema element from a
 * configuration document becomes a Schema. Class names the serializer cannot or will not create
 * throw ClassNotFoundException, and malformed XML throws IOException.
 */
package com.bradato.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.junit.Test;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.TransportException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.error.TransportError;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.serialization.UseDefaultConverter;

public class XMLSerializerTest {

    /** A command-like value written field by field. */
    public static class Command implements UseDefaultConverter, java.io.Serializable {
        private static final long serialVersionUID = 1L;
        String name;
        List<String> args = new ArrayList<String>();

        /**
         * Throws if Java serialization is ever used, so a successful round trip shows the XML form
         * was built field by field.
         */
        private void writeObject(java.io.ObjectOutputStream out) throws IOException {
            throw new IOException("the XML form must not go through Java serialization");
        }
    }

    @Test
    public void exceptionsCrossTheWireWithCodeMessageAndCause() throws Exception {
        // Three levels: a transport exception whose cause is a platform exception whose cause is a
        // plain IOException.
        TransportException e = new TransportException(TransportError.SEND_ERROR,
                new BradatoException(PlatformError.FAILED_READ, new IOException("disk gone"), "read %s", "a.xml"), "send to %s failed", "node1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLSerializer.getInstance().serialize(e, out, true);
        Object back = XMLSerializer.getInstance().deserialize(new ByteArrayInputStream(out.toByteArray()));

        TransportException t = (TransportException) back;
        assertSame(TransportError.SEND_ERROR, t.getErrorCode());
        // The message already contains the formatted argument, so "node1" must survive the trip.
        assertEquals(e.getMessage(), t.getMessage());
        assertEquals(e.getStackTrace().length, t.getStackTrace().length);
        // The live frame text may carry a leading "app//" class loader prefix that the rebuilt
        // frame does not, so it is removed before comparing.
        assertEquals(e.getStackTrace()[0].toString().replaceFirst("^app//", ""), t.getStackTrace()[0].toString());
        BradatoException cause = (BradatoException) t.getCause();
        assertSame(PlatformError.FAILED_READ, cause.getErrorCode());
        // The cause's formatted text is compared directly, showing its argument was applied before
        // writing.
        assertEquals("read a.xml", cause.getOriginalMessage());
        // A plain JDK exception in the chain comes back as its own class with its message.
        assertEquals(IOException.class, cause.getCause().getClass());
        assertEquals("disk gone", cause.getCause().getMessage());
    }

    @Test
    public void valuesRoundTripThroughTextAndElements() throws Exception {
        Command c = new Command();
        c.name = "addWorkflow";
        c.args.add("ingest");
        // The text form is produced as a String and read back from that String.
        String xml = XMLSerializer.getInstance().serialize(c);
        Command back = (Command) XMLSerializer.getInstance().deserialize(xml);
        assertEquals("addWorkflow", back.name);
        assertEquals(c.args, back.args);

        Document doc = XMLUtils.parse(xml);
        // Reading from an already parsed element must give the same object as reading from text.
        Command fromElement = (Command) XMLSerializer.getInstance().deserialize(doc.getRootElement());
        assertEquals("ingest", fromElement.args.get(0));
    }

    @Test
    public void schemasAreReadFromTheConfigurationElement() throws Exception {
        Document doc = XMLUtils.parse("<bradato xmlns='http://www.bradato.com/configuration'>"
            + "<schema name='news' defaultSearchField='content' merge='false'>"
            + "<field name='title' type='STRING' facet='true'/><field name='content' type='TEXT'/></schema></bradato>");
        // Only the schema element is handed over, not the whole configuration document.
        Schema schema = (Schema) XMLSerializer.getInstance().deserialize(doc.getRootElement().element("schema"));
        assertEquals("news", schema.getName());
        assertEquals("content", schema.getDefaultSearchField());
        assertTrue(schema.getField("title").isFacet());
        // Looking up "CONTENT" finds the field declared as "content", so field names match without
        // regard to case.
        assertEquals(SchemaField.Type.TEXT, schema.getField("CONTENT").getType());
    }

    @Test
    public void unknownOrForbiddenClassesAreRefused() throws IOException {
        // One name is no class at all, the other a JDK class the serializer will not create; both
        // must fail the same way.
        for (String xml : new String[] { "<com.bradato.NoSuchClass/>", "<java.lang.ProcessBuilder><command/></java.lang.ProcessBuilder>" }) {
            try {
                XMLSerializer.getInstance().deserialize(new ByteArrayInputStream(xml.getBytes("UTF-8")));
                fail("read " + xml);
            } catch (ClassNotFoundException expected) {
                // A message must be present so the refusal can be told apart in logs.
                assertTrue(expected.getMessage() != null);
            }
        }
    }

    @Test(expected = IOException.class)
    public void brokenXmlIsAnIOException() throws Exception {
        // The document ends inside open elements, so parsing fails before any object is built.
        XMLSerializer.getInstance().deserialize(new ByteArrayInputStream("<list><string>a".getBytes("UTF-8")));
    }
}
