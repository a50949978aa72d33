/*
 * XStream converter that writes a BaseTypesList as a run of entry elements, one per item. It reads
 * those children back into a new list in document order.
 */
package com.bradato.platform.util.serialization;

import com.bradato.sdk.util.BaseTypesList;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Converter for BaseTypesList.
 */
public class BaseTypesListConverter extends AbstractConverter {
    
    /** {@inheritDoc} */
    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        BaseTypesList<?> btl = (BaseTypesList<?>)source;
        for (Object o : btl) {
            writer.startNode("entry");
            // Each item is handed to whatever converter XStream picks for its runtime type.
            context.convertAnother(o);
            writer.endNode();
        }
    }

    /** {@inheritDoc} */
    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        BaseTypesList btl = new BaseTypesList();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            // Child element names are not checked: every child becomes one item, converted with
            // Object.class as the requested type.
            btl.add(context.convertAnother(btl, Object.class));
            reader.moveUp();
        }
        return btl;
    }

    /** {@inheritDoc} */
    @SuppressWarnings("rawtypes")
    @Override
    public boolean canConvert(Class type) {
        // Only the exact class matches, so subclasses are left to other converters.
        return type.equals(BaseTypesList.class);
    }

}
