package com.bradato.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a static-analysis finding as reviewed: value names the finding's codes and justification
 * says why the code is right as it is.
 */
@Retention(RetentionPolicy.CLASS)
public @interface SuppressWarnings {

    /**
     * Kept in class files for tools that read bytecode, but not visible through reflection at run
     * time.
     */
    String[] value() default {};

    String justification() default "";
}
