package com.bradato.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import org.dom4j.Element;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.serialization.AbstractConverter;
import com.bradato.util.serialization.ApiInit;
import com.bradato.util.serialization.UseDefaultConverter;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;
import com.thoughtworks.xstream.converters.reflection.ObjectAccessException;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.StreamException;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.Dom4JReader;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;

/**
 * Writes objects, above all the platform's messages, as XML and reads them back: the wire format
 * of the HTTP transport and of the engine's channels. Elements are named after the classes and
 * fields; the converters registered through {@link ApiInit} take the types they claim, types
 * marked {@link UseDefaultConverter} are written field by field, the platform's own maps and
 * collections by their fields and entries, exceptions are written by their
 * message, error code, stack trace and cause, time zones by their id, and the XStream annotations of the types are
 * followed (a schema is read from a configuration's schema element). Only the platform's own types and the common
 * Java value, collection and exception types are read.
 */
public final class XMLSerializer {

    /**
     * volatile, so that the unlocked read in getInstance sees a fully built serializer.
     */
    private static volatile XMLSerializer instance;

    private final XStream xstream;

    private XMLSerializer() {
        xstream = new XStream();
        // XStream reads only allowed types: every class under com.bradato and its subpackages,
        // plus any Throwable, so causes from other libraries come back.
        xstream.allowTypesByWildcard(new String[] { "com.bradato.**" });
        xstream.allowTypeHierarchy(Throwable.class);
        // a schema is read from the project's configuration by its element name
        xstream.processAnnotations(Schema.class);
        // Autodetection learns a class's annotations only when that class is first written, which
        // is why Schema is processed in advance for reading.
        xstream.autodetectAnnotations(true);
        // Takes only types marked UseDefaultConverter and writes them field by field.
        xstream.registerConverter(new ReflectionConverter(xstream.getMapper(), xstream.getReflectionProvider()) {
            @Override
            public boolean canConvert(@java.lang.SuppressWarnings("rawtypes") Class type) {
                return type != null && UseDefaultConverter.class.isAssignableFrom(type);
            }
        }, XStream.PRIORITY_NORMAL);
        // One above normal priority, so exceptions go through ThrowableConverter even when a
        // normal-priority converter would also claim them.
        xstream.registerConverter(new ThrowableConverter(xstream.getMapper()), XStream.PRIORITY_NORMAL + 1);
        // a schema and its fields are made by their constructors, so that the attributes a
        // configuration leaves out keep their defaults (a field is indexed and stored)
        ReflectionProvider constructing = new PureJavaReflectionProvider() {
            @Override
            public Object newInstance(@java.lang.SuppressWarnings("rawtypes") Class type) {
                try {
                    // Needs a public no-argument constructor, whose field initializers supply the
                    // defaults. Without one, the read fails with ObjectAccessException.
                    return type.getConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new ObjectAccessException("Cannot construct " + type.getName(), e);
                }
            }
        };
        xstream.registerConverter(new ReflectionConverter(xstream.getMapper(), constructing, Schema.class), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new ReflectionConverter(xstream.getMapper(), constructing, SchemaField.class), XStream.PRIORITY_NORMAL);
        // a time zone is written as its id: the JDK's own class of it is closed to reflection
        xstream.registerConverter(new AbstractSingleValueConverter() {
            @Override
            public boolean canConvert(@java.lang.SuppressWarnings("rawtypes") Class type) {
                return type != null && TimeZone.class.isAssignableFrom(type);
            }

            @Override
            public String toString(Object zone) {
                return ((TimeZone) zone).getID();
            }

            @Override
            public Object fromString(String id) {
                // An unknown id gives GMT, as TimeZone.getTimeZone does.
                return TimeZone.getTimeZone(id);
            }
        }, XStream.PRIORITY_NORMAL);
        // One below normal priority, so a normal-priority converter that claims the same map or
        // collection type takes it.
        xstream.registerConverter(new CollectionSubclassConverter.Maps(xstream.getMapper()), XStream.PRIORITY_NORMAL - 1);
        xstream.registerConverter(new CollectionSubclassConverter.Collections(xstream.getMapper()), XStream.PRIORITY_NORMAL - 1);
        for (Class<? extends Converter> c : ApiInit.getConverters()) {
            Converter converter;
            try {
                // A converter that cannot be made stops the serializer from being built.
                // getInstance then throws and leaves instance null, so the next call tries again.
                converter = c.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException("Cannot make XML converter " + c.getName(), e);
            }
            if (converter instanceof AbstractConverter) {
                ((AbstractConverter) converter).init(xstream);
            }
            xstream.registerConverter(converter, XStream.PRIORITY_NORMAL);
        }
    }

    /** @return the serializer, made on first use after the serialization set-up has run */
    public static XMLSerializer getInstance() {
        // Reads the volatile field once, so the common path takes no lock.
        XMLSerializer s = instance;
        if (s == null) {
            synchronized (XMLSerializer.class) {
                if (instance == null) {
                    // Runs under the lock and before the constructor, which reads
                    // ApiInit.getConverters.
                    ApiInit.initialize();
                    instance = new XMLSerializer();
                }
                s = instance;
            }
        }
        return s;
    }

    /** @return the object as indented XML */
    public String serialize(Object o) {
        StringWriter w = new StringWriter();
        xstream.marshal(o, new PrettyPrintWriter(w));
        return w.toString();
    }

    /** Writes the object as indented XML; the writer is flushed, not closed. */
    public void serialize(Object o, Writer writer) throws IOException {
        write(o, new PrettyPrintWriter(writer));
        writer.flush();
    }

    /**
     * Writes the object as UTF-8 XML; the stream is flushed, not closed.
     *
     * @param compact true for XML without indentation or line breaks, as sent over the wire
     */
    public void serialize(Object o, OutputStream out, boolean compact) throws IOException {
        // Encoding goes through this writer. Flushing it pushes the buffered bytes out without
        // closing the caller's stream.
        Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        write(o, compact ? new CompactWriter(w) : new PrettyPrintWriter(w));
        w.flush();
    }

    private void write(Object o, HierarchicalStreamWriter writer) throws IOException {
        try {
            xstream.marshal(o, writer);
            writer.flush();
        } catch (StreamException e) {
            // An IOException wrapped by XStream is thrown as itself, so callers see the original
            // I/O failure.
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getMessage(), e);
        }
    }

    /**
     * @throws ClassNotFoundException if the XML names a class that is unknown or not allowed
     */
    public Object deserialize(String xml) throws ClassNotFoundException {
        try {
            return xstream.fromXML(new StringReader(xml));
        } catch (XStreamException e) {
            // Other XStream errors stay unchecked.
            throw classNotFound(e);
        }
    }

    /**
     * Reads one object from the UTF-8 XML of the stream; the stream is not closed.
     *
     * @throws ClassNotFoundException if the XML names a class that is unknown or not allowed
     * @throws IOException if the stream can not be read or holds no valid XML object
     */
    public Object deserialize(InputStream in) throws IOException, ClassNotFoundException {
        try {
            return xstream.fromXML(in);
        } catch (XStreamException e) {
            // The class check comes first, so an unknown or forbidden class is not reported as
            // invalid XML.
            ClassNotFoundException cnfe = findClassNotFound(e);
            if (cnfe != null) {
                throw cnfe;
            }
            // An underlying read failure is thrown as itself. Anything else becomes an
            // IOException.
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw new IOException("Invalid XML object: " + e.getMessage(), e);
        }
    }

    /**
     * Reads an object from a parsed XML element.
     *
     * @throws ClassNotFoundException if the element names a class that is unknown or not allowed
     */
    public Object deserialize(Element element) throws ClassNotFoundException {
        try {
            return xstream.unmarshal(new Dom4JReader(element));
        } catch (XStreamException e) {
            throw classNotFound(e);
        }
    }

    /**
     * Throws the ClassNotFoundException when one applies. Otherwise it returns e, so callers can
     * write throw classNotFound(e) to end the branch.
     */
    private static RuntimeException classNotFound(XStreamException e) throws ClassNotFoundException {
        ClassNotFoundException cnfe = findClassNotFound(e);
        if (cnfe != null) {
            throw cnfe;
        }
        return e;
    }

    private static ClassNotFoundException findClassNotFound(Throwable e) {
        // Walks the cause chain, stopping at a throwable that is its own cause.
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            // Both an unknown class and one denied by the allowed types count as not found. e
            // stays the cause, which keeps the whole chain.
            if (t instanceof CannotResolveClassException || t instanceof com.thoughtworks.xstream.security.ForbiddenClassException) {
                return new ClassNotFoundException(t.getMessage(), e);
            }
        }
        return null;
    }
}
