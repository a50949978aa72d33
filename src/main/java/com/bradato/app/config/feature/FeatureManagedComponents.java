package com.bradato.app.config.feature;

import com.bradato.sdk.server.component.Stage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines a feature as managing a specific set of components.  This allows things like interactive editors to know
 * that a certain component is present and needs to be edited 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE})
@Inherited
public @interface FeatureManagedComponents {
	// Stage classes the annotated feature adds. Runtime retention lets this be read by reflection,
	// and subclasses inherit it.
	Class<? extends Stage>[] value();
}
