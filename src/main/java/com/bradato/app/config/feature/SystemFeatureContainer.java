package com.bradato.app.config.feature;

import com.bradato.configuration.features.base.SystemFeature;
import com.bradato.configuration.features.core.ClassIdentifiedFeature;

/**
 * A configured feature with the module that defines it and the class of the
 * {@link ConfigurationModifier} that applies it.
 *
 * @param <T> the feature model
 */
public class SystemFeatureContainer<T extends SystemFeature> {
    private final String module;
    private final T systemFeature;
    private final String runtimeClass;
    private String name;

    /**
     * @param module the module defining the feature
     * @param systemFeature the feature as configured
     * @param runtimeClass the modifier class that applies it; a feature that names its own
     *        modifier class is applied by that class instead
     */
    public SystemFeatureContainer(String module, T systemFeature, String runtimeClass) {
        this.module = module;
        this.systemFeature = systemFeature;
        // A class named on the feature itself wins over the one passed in; a null class there
        // keeps the argument.
        if (systemFeature instanceof ClassIdentifiedFeature && ((ClassIdentifiedFeature) systemFeature).getClazz() != null) {
            this.runtimeClass = ((ClassIdentifiedFeature) systemFeature).getClazz();
        } else {
            this.runtimeClass = runtimeClass;
        }
        // Unnamed features get the simple class name, which can repeat; setName is used afterwards
        // to make it unique.
        this.name = systemFeature.isSetName() ? systemFeature.getName() : systemFeature.getClass().getSimpleName();
    }

    public String getModule() {
        return module;
    }

    public T getSystemFeature() {
        return systemFeature;
    }

    public String getRuntimeClass() {
        return runtimeClass;
    }

    /**
     * @return the feature's name, or for a feature without one a name made from its class that is
     *         unique in its configuration
     */
    public String getName() {
        return name;
    }

    /** Renames the container; used to keep the names of unnamed features unique. */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SystemFeatureContainer)) {
            return false;
        }
        SystemFeatureContainer<?> other = (SystemFeatureContainer<?>) obj;
        return eq(module, other.module) && eq(runtimeClass, other.runtimeClass) && eq(name, other.name)
            && eq(systemFeature, other.systemFeature);
    }

    private static boolean eq(Object a, Object b) {
        // Null-safe equality: two nulls are equal.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Hashes by name alone, which is consistent with equals because equal containers have
        // equal names. A container renamed while it sits in a hash set or map key stays under its
        // old hash.
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return name + "(" + module + ", " + runtimeClass + ")";
    }
}
