package com.bradato.util.serialization;

import com.bradato.sdk.esb.PlatformMessage;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * Base of converters for {@link PlatformMessage} types: a subclass decides which message class it
 * takes and makes the instance; the fields the message carries (client and message id, workflow
 * queue, properties, metadata, history and those of the subclass) are written and read here.
 */
public abstract class AbstractPlatformMessageConverter extends AbstractConverter {

    /**
     * Writes the fields of the message as child elements.
     */
    protected void marshalMessage(PlatformMessage message, HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper) {
        // A new reflection converter each call, built on the given mapper and this converter's
        // provider. init must have run, or the provider is null.
        new FieldConverter(mapper).marshalFields(message, writer, context);
    }

    /**
     * Reads the child elements written by {@link #marshalMessage} into the given message.
     */
    protected void unmarshalMessage(PlatformMessage message, HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper) {
        // doUnmarshal fills the given instance in place, so the subclass makes the message before
        // calling this.
        new FieldConverter(mapper).doUnmarshal(message, reader, context);
    }

    /** Gives access to the field-by-field writing of the reflection converter. */
    private final class FieldConverter extends ReflectionConverter {

        FieldConverter(Mapper mapper) {
            // Takes the outer converter's provider at construction, so it sees whatever init set.
            super(mapper, AbstractPlatformMessageConverter.this.reflectionProvider);
        }

        void marshalFields(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            // doMarshal is protected, so this wrapper exposes it to the outer class. doUnmarshal
            // is public and needs none.
            doMarshal(source, writer, context);
        }
    }
}
