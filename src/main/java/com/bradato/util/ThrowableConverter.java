/*
 * Turns exceptions into XStream XML and back, not field by field. marshal writes, in order: an
 * optional message node, an optional errorCode node, an optional field node, a stackTrace node
 * holding one frame per stack element, and a nested cause. unmarshal reads those children in any
 * order, builds the exception through create, and then restores the cause and the stack trace. The
 * errorCode and cause are written by writeTyped with a class attribute, so that typeOf can find
 * the concrete class again on reading.
 */
package com.bradato.util;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.BradatoThrowable;
import com.bradato.sdk.error.ErrorCode;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * Writes an exception by what its public methods give: message, error code and field of the
 * platform's exceptions, stack trace and cause; and makes it again through its constructors.
 * An exception whose class has no usable constructor comes back as an {@link Exception} whose
 * message starts with the original class name.
 */
final class ThrowableConverter implements Converter {

    /**
     * Used in both directions to name the class attribute and to map classes to and from their XML
     * names.
     */
    private final Mapper mapper;

    ThrowableConverter(Mapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public boolean canConvert(@java.lang.SuppressWarnings("rawtypes") Class type) {
        // Claims every Throwable subtype; a null type gives false.
        return type != null && Throwable.class.isAssignableFrom(type);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        Throwable t = (Throwable) source;
        // For a BradatoThrowable the original message is written instead of getMessage, and create
        // later passes that text to the constructor.
        String message = t instanceof BradatoThrowable ? ((BradatoThrowable) t).getOriginalMessage() : t.getMessage();
        // A null message writes no node, so reading leaves the message null.
        if (message != null) {
            writer.startNode("message");
            writer.setValue(message);
            writer.endNode();
        }
        if (t instanceof BradatoThrowable && ((BradatoThrowable) t).getErrorCode() != null) {
            writeTyped(writer, context, "errorCode", ((BradatoThrowable) t).getErrorCode());
        }
        String field = fieldName(t);
        if (field != null) {
            writer.startNode("field");
            writer.setValue(field);
            writer.endNode();
        }
        writer.startNode("stackTrace");
        for (StackTraceElement e : t.getStackTrace()) {
            writer.startNode("frame");
            writer.addAttribute("class", e.getClassName());
            writer.addAttribute("method", e.getMethodName());
            // A frame without a file name has no file attribute, so reading gets null for it,
            // which StackTraceElement accepts.
            if (e.getFileName() != null) {
                writer.addAttribute("file", e.getFileName());
            }
            // The line can be negative for frames without line information, and Integer.parseInt
            // reads the sign back.
            writer.addAttribute("line", Integer.toString(e.getLineNumber()));
            writer.endNode();
        }
        writer.endNode();
        // Skips a cause that is the exception itself, which would otherwise recurse without end.
        if (t.getCause() != null && t.getCause() != t) {
            writeTyped(writer, context, "cause", t.getCause());
        }
    }

    private void writeTyped(HierarchicalStreamWriter writer, MarshallingContext context, String name, Object value) {
        writer.startNode(name);
        // Records the runtime class so typeOf rebuilds that subtype rather than the declared
        // ErrorCode or Throwable.
        writer.addAttribute(mapper.aliasForSystemAttribute("class"), mapper.serializedClass(value.getClass()));
        context.convertAnother(value);
        writer.endNode();
    }

    private static String fieldName(Throwable t) {
        if (t instanceof BradatoException) {
            return ((BradatoException) t).getFieldName();
        } else if (t instanceof BradatoIOException) {
            return ((BradatoIOException) t).getFieldName();
        }
        return null;
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // This is the class XStream resolved for the element, and it is the class create
        // instantiates.
        Class<?> type = context.getRequiredType();
        String message = null;
        ErrorCode code = null;
        String field = null;
        Throwable cause = null;
        List<StackTraceElement> frames = new ArrayList<StackTraceElement>();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String name = reader.getNodeName();
            if (name.equals("message")) {
                message = reader.getValue();
            } else if (name.equals("field")) {
                field = reader.getValue();
            } else if (name.equals("errorCode")) {
                code = (ErrorCode) context.convertAnother(null, typeOf(reader, ErrorCode.class));
            } else if (name.equals("cause")) {
                cause = (Throwable) context.convertAnother(null, typeOf(reader, Throwable.class));
            } else if (name.equals("stackTrace")) {
                // Reads every frame of stackTrace; each frame needs a line attribute, because
                // Integer.parseInt throws NumberFormatException on null.
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    frames.add(new StackTraceElement(reader.getAttribute("class"), reader.getAttribute("method"),
                            reader.getAttribute("file"), Integer.parseInt(reader.getAttribute("line"))));
                    reader.moveUp();
                }
            }
            // Also steps back out of any child whose name is not known, so that child is skipped.
            reader.moveUp();
        }
        Throwable t = create(type, field, code, cause, message);
        // Attaches the cause when the chosen constructor did not take it; initCause throws if a
        // constructor already set the cause, even to null.
        if (cause != null && t.getCause() == null) {
            try {
                t.initCause(cause);
            } catch (IllegalStateException | IllegalArgumentException e) {
                // the constructor fixed the cause already
            }
        }
        // Replaces the trace captured when the object was made with the frames that were read; an
        // empty list gives an empty trace.
        t.setStackTrace(frames.toArray(new StackTraceElement[frames.size()]));
        return t;
    }

    private Class<?> typeOf(HierarchicalStreamReader reader, Class<?> defaultType) {
        String cls = reader.getAttribute(mapper.aliasForSystemAttribute("class"));
        return cls == null ? defaultType : mapper.realClass(cls);
    }

    /** Makes the exception through the first of its constructors that fits what was read. */
    private static Throwable create(Class<?> type, String field, ErrorCode code, Throwable cause, String message) {
        // Forms are tried from most specific down to the no-argument one. For example, a class
        // with only (String, Throwable) fails the first two lookups and is made with the message
        // and cause. The empty Object[] fills the varargs parameter.
        Object[][] tries = {
            { new Class<?>[] { String.class, ErrorCode.class, Throwable.class, String.class, Object[].class },
                new Object[] { field, code, cause, message, new Object[0] } },
            { new Class<?>[] { ErrorCode.class, Throwable.class, String.class, Object[].class },
                new Object[] { code, cause, message, new Object[0] } },
            { new Class<?>[] { String.class, Throwable.class }, new Object[] { message, cause } },
            { new Class<?>[] { String.class }, new Object[] { message } },
            { new Class<?>[0], new Object[0] },
        };
        for (Object[] attempt : tries) {
            try {
                Constructor<?> c = type.getDeclaredConstructor((Class<?>[]) attempt[0]);
                // Lets non-public constructors be used; a failure here or in newInstance moves on
                // to the next form.
                c.setAccessible(true);
                return (Throwable) c.newInstance((Object[]) attempt[1]);
            } catch (ReflectiveOperationException | RuntimeException e) {
                // try the next form
            }
        }
        // With type Foo and message "boom" this gives an Exception reading "Foo: boom", with the
        // cause kept.
        return new Exception(type.getName() + (message != null ? ": " + message : ""), cause);
    }
}
