package com.bradato.util.serialization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import com.thoughtworks.xstream.converters.Converter;

/**
 * Base of the classes that set up the platform's serialization: a subclass registers its XML
 * converters (and JSON serializers) in a static block. Subclasses are found with
 * {@link ServiceLoader}, listed in {@code META-INF/services/com.bradato.util.serialization.ApiInit},
 * and are loaded once, before the first XML or JSON serializer is made.
 */
public abstract class ApiInit {

    /**
     * Kept in registration order without duplicates. Every access holds the class lock.
     */
    private static final List<Class<? extends Converter>> CONVERTERS = new ArrayList<Class<? extends Converter>>();

    private static boolean initialized;

    protected ApiInit() {
    }

    /**
     * Registers an XML converter class; it is made with its no-argument constructor.
     */
    protected static synchronized void registerConverter(Class<? extends Converter> converter) {
        // Registering the same class again keeps its first position.
        if (!CONVERTERS.contains(converter)) {
            CONVERTERS.add(converter);
        }
    }

    /** @return the XML converter classes registered so far, in order */
    public static synchronized List<Class<? extends Converter>> getConverters() {
        // A copy, so callers can iterate while initializers still register.
        return new ArrayList<Class<? extends Converter>>(CONVERTERS);
    }

    /**
     * Loads every listed subclass once, so their registrations have run.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        // Set before loading, so a static block that calls initialize again returns at once. A
        // failed load is not retried.
        initialized = true;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // The thread's context loader finds the application's service files. This class's own
        // loader is used when a thread has none.
        Iterator<ApiInit> it = ServiceLoader.load(ApiInit.class, cl != null ? cl : ApiInit.class.getClassLoader()).iterator();
        while (true) {
            try {
                if (!it.hasNext()) {
                    break;
                }
                // Making each provider runs its static block, which does the registering. The
                // instance is not kept.
                it.next();
            } catch (ServiceConfigurationError e) {
                // ServiceConfigurationError is an Error. It is wrapped so callers get an unchecked
                // exception that keeps the cause.
                throw new IllegalStateException("Cannot load a serialization initializer: " + e.getMessage(), e);
            }
        }
    }
}
