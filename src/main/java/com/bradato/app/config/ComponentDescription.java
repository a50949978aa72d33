package com.bradato.app.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a component class for the component palette: what it does and the groups it is listed in
 * (for instance "SYSTEM" for components the system places itself).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ComponentDescription {

    /** The groups the component is listed in. */
    String[] groups() default {};

    /** What the component does. */
    String description();
}
