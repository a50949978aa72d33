package com.bradato.connector.runtime;

import com.bradato.platform.util.ReflectionUtils;
import com.bradato.sdk.BradatoException;

/**
 * Loads the classes of connectors, which add-on libraries provide, through the class loader the
 * node runs with (the thread's context class loader when the factory is made).
 */
public class AddOnLibraryClassFactory {

    private final ClassLoader classLoader;

    public AddOnLibraryClassFactory() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // Falls back to this class's own loader when the thread has no context class loader, so
        // classLoader is never null.
        this.classLoader = cl == null ? AddOnLibraryClassFactory.class.getClassLoader() : cl;
    }

    /**
     * @throws BradatoException INSTANTIATION_FAILED if the class can not be loaded
     */
    public Class<?> forName(String className) throws BradatoException {
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // Swapped around the load and restored in finally, so the calling thread keeps its own
        // context loader even when loading fails.
        Thread.currentThread().setContextClassLoader(classLoader);
        try {
            return ReflectionUtils.forName(className, Object.class);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }
}
