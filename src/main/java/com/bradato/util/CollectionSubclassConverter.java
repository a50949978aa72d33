/*
 * Lets XStream write and read maps and collections whose class names start with the platform's
 * package prefix, without reflecting into the JDK classes they extend. The nested Maps and
 * Collections converters pick those types in canConvert. marshal first writes the fields declared
 * by the platform's own classes in the hierarchy, all inside one element, and then lets XStream's
 * MapConverter or CollectionConverter write the entries or items. unmarshal follows the same
 * order: it builds the object with its no-argument constructor, fills the fields, then adds the
 * entries or items.
 */
package com.bradato.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.converters.collections.MapConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * Writes the platform's own subclasses of Java maps and collections (message metadata, typed
 * lists and maps, ...) without reflection into the Java classes they extend, which current Java
 * versions refuse: the fields the platform's classes add come first, in a {@value #FIELDS}
 * element, then the entries or items as for the plain Java types. A class is made again with its
 * no-argument constructor.
 */
final class CollectionSubclassConverter {

    /**
     * Changing this name means text written under the old name can no longer be read, since
     * readFields checks it.
     */
    static final String FIELDS = "fields";

    private static final String OWN_PACKAGE = "com.bradato.";

    private CollectionSubclassConverter() {
    }

    static boolean isOwnSubclass(Class<?> type, Class<?> base) {
        // A JDK type such as ArrayList matches the base but not the prefix, a platform class that
        // is no map or collection matches the prefix but not the base, and null gives false.
        return type != null && base.isAssignableFrom(type) && type.getName().startsWith(OWN_PACKAGE);
    }

    /** The converter of the platform's maps. */
    static final class Maps extends MapConverter {

        Maps(Mapper mapper) {
            super(mapper);
        }

        @Override
        public boolean canConvert(@java.lang.SuppressWarnings("rawtypes") Class type) {
            return isOwnSubclass(type, Map.class);
        }

        @Override
        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            // The fields must come first, because readFields takes the first child as the fields
            // element.
            writeFields(source, writer, context, mapper());
            super.marshal(source, writer, context);
        }

        @Override
        @java.lang.SuppressWarnings({ "rawtypes", "unchecked" })
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            // The required type must be a concrete class, since an interface or abstract class
            // makes create throw a ConversionException.
            Map map = (Map) create(context.getRequiredType());
            // This runs before populateMap, which would otherwise read the fields element as an
            // entry.
            readFields(map, reader, context, mapper());
            populateMap(reader, context, map);
            return map;
        }
    }

    /** The converter of the platform's lists and sets. */
    static final class Collections extends CollectionConverter {

        Collections(Mapper mapper) {
            super(mapper);
        }

        @Override
        public boolean canConvert(@java.lang.SuppressWarnings("rawtypes") Class type) {
            return isOwnSubclass(type, Collection.class);
        }

        @Override
        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            writeFields(source, writer, context, mapper());
            super.marshal(source, writer, context);
        }

        @Override
        @java.lang.SuppressWarnings({ "rawtypes", "unchecked" })
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            Collection collection = (Collection) create(context.getRequiredType());
            readFields(collection, reader, context, mapper());
            populateCollection(reader, context, collection);
            return collection;
        }
    }

    private static List<Field> ownFields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        // The walk climbs from the class itself while names keep the prefix. For a platform class
        // extending another platform class extending ArrayList, it collects from the two platform
        // classes and stops at ArrayList.
        for (Class<?> c = type; c != null && c.getName().startsWith(OWN_PACKAGE); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                // Transient fields are neither written nor read, so they keep what the no-argument
                // constructor gave them.
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private static void writeFields(Object source, HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper) {
        List<Field> fields = ownFields(source.getClass());
        // A class without own fields writes no fields element, and readFields matches this by
        // returning early.
        if (fields.isEmpty()) {
            return;
        }
        writer.startNode(FIELDS);
        try {
            for (Field f : fields) {
                Object value = f.get(source);
                // A null field writes no node, so when read back it keeps its constructor's value
                // instead of null.
                if (value == null) {
                    continue;
                }
                writer.startNode(f.getName());
                // The class attribute appears only when the runtime class differs from the
                // declared type, as with an ArrayList in a field declared as List. Reading maps it
                // back with realClass and otherwise uses the declared type.
                if (value.getClass() != f.getType()) {
                    writer.addAttribute(mapper.aliasForSystemAttribute("class"), mapper.serializedClass(value.getClass()));
                }
                context.convertAnother(value);
                writer.endNode();
            }
        } catch (IllegalAccessException e) {
            throw new ConversionException("Cannot read the fields of " + source.getClass().getName(), e);
        }
        writer.endNode();
    }

    private static void readFields(Object target, HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper) {
        List<Field> fields = ownFields(target.getClass());
        if (fields.isEmpty() || !reader.hasMoreChildren()) {
            return;
        }
        reader.moveDown();
        // A first child with another name is an error rather than being taken for an entry.
        if (!reader.getNodeName().equals(FIELDS)) {
            throw new ConversionException("Expected the " + FIELDS + " of " + target.getClass().getName() + ", found " + reader.getNodeName());
        }
        try {
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                Field f = null;
                for (Field candidate : fields) {
                    if (candidate.getName().equals(reader.getNodeName())) {
                        f = candidate;
                    }
                }
                // A node that names no own field fails the whole read.
                if (f == null) {
                    throw new ConversionException("No field " + reader.getNodeName() + " in " + target.getClass().getName());
                }
                String cls = reader.getAttribute(mapper.aliasForSystemAttribute("class"));
                Class<?> type = cls != null ? mapper.realClass(cls) : f.getType();
                f.set(target, context.convertAnother(target, type));
                reader.moveUp();
            }
        } catch (IllegalAccessException e) {
            throw new ConversionException("Cannot set the fields of " + target.getClass().getName(), e);
        }
        // This returns the reader to the object's level, so the parent converter reads the entries
        // or items that follow.
        reader.moveUp();
    }

    private static Object create(Class<?> type) {
        try {
            // setAccessible lets a private no-argument constructor work as well.
            Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ConversionException(type.getName() + " can not be made again: it needs a constructor without arguments", e);
        }
    }
}
