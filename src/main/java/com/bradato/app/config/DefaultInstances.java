package com.bradato.app.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives a component that sets no instance count the default count of ingest or query components.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DefaultInstances {

    /** Which default instance count applies. */
    enum Type {
        INGEST,
        QUERY
    }

    /**
     * Selects the ingest or the query default, used only when the component sets no count itself.
     */
    Type value();
}
