package com.bradato.sdk.server.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a configurable property (on its getter or setter) or describes a configurable class: its
 * description and display name in the configuration tools, and for command-line tools the option
 * that sets it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
public @interface ConfigurationOption {

    /** How prominently an option is offered. */
    public enum OptionLevel {
        /** Must be given. */
        Required,
        /** Offered to every user. */
        Basic,
        /** Offered to experienced users only. */
        Advanced
    }

    /**
     * @return the one-letter command-line option, or "" for none
     */
    String shortOpt() default "";

    /**
     * @return the long command-line option, or "" to use the property name
     */
    String longOpt() default "";

    // Empty by default, like the other text members here.
    String description() default "";

    /**
     * @return the name shown in the configuration tools, or "" to derive it from the property name
     */
    String displayName() default "";

    /**
     * @return whether the option must be given
     */
    boolean required() default false;

    // Basic unless set.
    OptionLevel optionLevel() default OptionLevel.Basic;

    /**
     * @return whether the property is left out of the configuration tools and the usage text
     */
    boolean hidden() default false;

    /**
     * @return for an option given without a value (a switch), the value it sets; "" when the option
     *         takes a value
     */
    String switchValue() default "";

    /**
     * @return the class of the form entry that edits the property in the configuration tools, or ""
     *         for the one its type implies
     */
    String formEntryClass() default "";

    /**
     * @return whether the usage text shows the property's default value
     */
    boolean addDefaultValue() default false;
}
