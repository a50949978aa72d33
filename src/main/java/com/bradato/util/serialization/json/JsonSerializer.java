package com.bradato.util.serialization.json;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.bradato.util.serialization.ApiInit;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

/**
 * The platform's JSON set-up: the serializers, deserializers and mix-ins that the serialization
 * initializers (see {@link ApiInit}) register, applied to each object mapper made here.
 */
public final class JsonSerializer {

    /**
     * Linked maps keep registration order. Registering a type again replaces its earlier entry.
     */
    private static final Map<Class<?>, com.fasterxml.jackson.databind.JsonSerializer<?>> SERIALIZERS =
            new LinkedHashMap<Class<?>, com.fasterxml.jackson.databind.JsonSerializer<?>>();
    private static final Map<Class<?>, JsonDeserializer<?>> DESERIALIZERS = new LinkedHashMap<Class<?>, JsonDeserializer<?>>();
    private static final Map<Class<?>, Class<?>> MIX_INS = new LinkedHashMap<Class<?>, Class<?>>();
    private static final Set<Class<?>> TO_STRING = new LinkedHashSet<Class<?>>();

    private JsonSerializer() {
    }

    /** Writes values of the type with the given serializer. */
    public static synchronized <T> void addSerializer(Class<? extends T> type, com.fasterxml.jackson.databind.JsonSerializer<T> serializer) {
        SERIALIZERS.put(type, serializer);
    }

    /** Reads values of the type with the given deserializer. */
    public static synchronized <T> void addDeserializer(Class<T> type, JsonDeserializer<? extends T> deserializer) {
        DESERIALIZERS.put(type, deserializer);
    }

    /** Applies the annotations of the mix-in class to the target type. */
    public static synchronized void addMixIn(Class<?> target, Class<?> mixIn) {
        MIX_INS.put(target, mixIn);
    }

    /** Writes values of the type as the JSON string of their toString(). */
    public static synchronized void serializeToString(Class<?> type) {
        TO_STRING.add(type);
    }

    /**
     * @return a new object mapper with everything registered; unknown properties in the input are
     *         skipped
     */
    @java.lang.SuppressWarnings({ "unchecked", "rawtypes" })
    public static synchronized ObjectMapper createObjectMapper() {
        // Runs the initializers first, so their registrations are in the maps read below. A mapper
        // only gets what is registered before it is made.
        ApiInit.initialize();
        SimpleModule module = new SimpleModule("bradato");
        for (Class<?> type : TO_STRING) {
            module.addSerializer((Class) type, ToStringSerializer.instance);
        }
        // Added after the to-string types, so for a type in both, the explicit serializer replaces
        // ToStringSerializer.
        for (Map.Entry<Class<?>, com.fasterxml.jackson.databind.JsonSerializer<?>> e : SERIALIZERS.entrySet()) {
            module.addSerializer((Class) e.getKey(), (com.fasterxml.jackson.databind.JsonSerializer) e.getValue());
        }
        for (Map.Entry<Class<?>, JsonDeserializer<?>> e : DESERIALIZERS.entrySet()) {
            module.addDeserializer((Class) e.getKey(), (JsonDeserializer) e.getValue());
        }
        ObjectMapper mapper = new ObjectMapper();
        for (Map.Entry<Class<?>, Class<?>> e : MIX_INS.entrySet()) {
            mapper.addMixIn(e.getKey(), e.getValue());
        }
        mapper.registerModule(module);
        // Input with extra fields still reads, with those fields skipped.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Objects with no properties are written as {} instead of failing.
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        return mapper;
    }
}
