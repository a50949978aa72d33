/*
 * XStream converter for NullMessage that hands both writing and reading to the shared message
 * helpers of its base class, along with that class's mapper. The output holds whatever those
 * helpers write for a platform message.
 */
package com.bradato.platform.util.serialization;

import com.bradato.platform.messages.NullMessage;
import com.bradato.util.serialization.AbstractPlatformMessageConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Converts a null message instance. 
 * 
 *
 */
public class NullMessageConverter extends AbstractPlatformMessageConverter {
    
    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("rawtypes")
    @Override
    public boolean canConvert (Class clazz) {
        // Matches the exact NullMessage class only, not subclasses.
        return NullMessage.class.equals(clazz);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void marshal (Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        marshalMessage((NullMessage)source, writer, context, mapper);
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object unmarshal (HierarchicalStreamReader reader, UnmarshallingContext context) {
        // A fresh instance is built first and then filled in place by the base helper.
        NullMessage message = new NullMessage();
        unmarshalMessage(message, reader, context, mapper);

        return message;
    }
}
