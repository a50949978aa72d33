package com.bradato.platform;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a setter of a hosting component (a wrapper around a server SDK stage) whose property
 * belongs to the hosting platform component rather than to the wrapped stage. When a hosted
 * component is created, properties with such a setter are given to the wrapper and all others to
 * the stage.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PlatformLevelProperty {
}
