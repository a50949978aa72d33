package com.bradato.util.serialization;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * Base of the platform's XML converters. Converters are registered by class (see
 * {@link ApiInit#registerConverter(Class)}); the serializer makes each with its no-argument
 * constructor and then hands it its mapper and reflection provider.
 */
public abstract class AbstractConverter implements Converter {

    /** Maps classes and fields to XML names; set when the converter is registered. */
    protected Mapper mapper;

    /** Reads and writes fields; set when the converter is registered. */
    protected ReflectionProvider reflectionProvider;

    /**
     * Called by the serializer when it registers this converter.
     */
    public void init(XStream xstream) {
        // Both fields stay null until this runs, so subclasses must not use them before
        // registration. Taking them from the serializer makes names and fields map the way it
        // does.
        this.mapper = xstream.getMapper();
        this.reflectionProvider = xstream.getReflectionProvider();
    }
}
