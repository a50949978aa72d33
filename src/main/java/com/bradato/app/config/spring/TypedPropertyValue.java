package com.bradato.app.config.spring;

import com.bradato.bus.PsbProperties;

import org.springframework.beans.factory.config.TypedStringValue;

/**
 * Overload a couple methods so we can have AIE property substitution in our default values
 * 
 *
 */
public class TypedPropertyValue extends TypedStringValue {

	public TypedPropertyValue(String value, Class<?> targetType) {
		super(value, targetType);
	}

	public TypedPropertyValue(String value, String targetTypeName) {
		super(value, targetTypeName);
	}

	public TypedPropertyValue(String value) {
		super(value);
	}
	
	public static TypedPropertyValue create(TypedStringValue tsv) {
		TypedPropertyValue tpv = null;
		// A null input gives a null result.
		if(tsv != null) {
			if(tsv.hasTargetType()) {
				tpv = new TypedPropertyValue(tsv.getValue(), tsv.getTargetType());
			} else {
				tpv = new TypedPropertyValue(tsv.getValue());
			}
			
			// The target type is copied above, but the specified type name and source have to be
			// set separately to keep the original metadata.
			tpv.setSpecifiedTypeName(tsv.getSpecifiedTypeName());
			tpv.setSource(tsv.getSource());
		}
		
		return tpv;
	}
	
	/** Instead of just returning super.getValue(), we call PsbProperties.processValue(), doing property
	 * substitution for our default values
	 */
	@Override
	public String getValue() {
		String v = super.getValue();
		if(v != null) {
			// Substitution happens on every read, so the result follows the current PsbProperties
			// instead of being fixed when parsing.
			return PsbProperties.processValue(v);
		} else {
			return null;
		}

	}
	
	/** Return the literal, unresolved value, without doing property substitution */
	public String getUnresolvedValue() {
		return super.getValue();
	}
}
