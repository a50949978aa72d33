package com.bradato.app.config.spring;

import com.bradato.bus.PsbProperties;

import java.util.Properties;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class PsbPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {

	/** Override the resolve place holder to fall back to PsbProperties */
	@Override
	protected String resolvePlaceholder(String placeholder, Properties props) {
		// The Spring properties take precedence; PsbProperties is only the fallback. It is looked
		// up on every call, even when the key is present in props.
		return props.getProperty(placeholder, PsbProperties.getProperty(placeholder));
	}
	
	
}
