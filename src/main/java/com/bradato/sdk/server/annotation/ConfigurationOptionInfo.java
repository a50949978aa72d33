package com.bradato.sdk.server.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a configurable class for the configuration tools: its name and description, the groups
 * its properties are shown in, and the groups of components it belongs to (components of the
 * "SYSTEM" group are not offered to users).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigurationOptionInfo {

    /**
     * A group of properties shown together.
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({})
    public @interface Group {
        /**
         * @return the path of the group, outermost first, e.g. {"Advanced", "Endpoints"}
         */
        String[] path();

        // Names of the properties shown together under this group's path.
        String[] propertyNames();
    }

    /**
     * Empty by default, as are description, groups and componentGroups.
     */
    String displayName() default "";

    String description() default "";

    Group[] groups() default {};

    /**
     * A class listing "SYSTEM" here is not offered to users.
     */
    String[] componentGroups() default {};
}
