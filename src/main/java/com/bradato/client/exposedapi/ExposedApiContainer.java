package com.bradato.client.exposedapi;

import com.bradato.sdk.client.exposedapi.ExposedApi;

/**
 * One exposed API of a node: its name, its interface, the object implementing it, and the kind
 * of object that offers it (a Spring "bean", for instance).
 */
public class ExposedApiContainer {

    private final String name;
    private final Class<? extends ExposedApi> apiClass;
    private final ExposedApi implementation;
    private final String type;

    /**
     * Arguments are stored as given. toString needs apiClass and implementation to be non-null.
     */
    public ExposedApiContainer(String name, Class<? extends ExposedApi> apiClass, ExposedApi implementation, String type) {
        this.name = name;
        this.apiClass = apiClass;
        this.implementation = implementation;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Class<? extends ExposedApi> getApiClass() {
        return apiClass;
    }

    public ExposedApi getImplementation() {
        return implementation;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        // Gives the name, then the full interface and implementation class names: name "a" gives
        // "a[pkg.Api: pkg.Impl]".
        return String.format("%s[%s: %s]", name, apiClass.getName(), implementation.getClass().getName());
    }
}
