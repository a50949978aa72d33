/*
 * Resolves Spring resource locations through Resources.getConfigResourceAsStream, returning a
 * resource whose description is the location string itself and that opens no stream until asked.
 */
package com.bradato.app.config.spring;

import com.bradato.bus.Resources;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.AbstractResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public class PsbResourceLoader implements ResourceLoader {

	@Override
	public ClassLoader getClassLoader() {
		return PsbResourceLoader.class.getClassLoader();
	}

	@Override
	public Resource getResource(final String location) {
		Resource rs = new AbstractResource() {
			@Override
			public String getDescription() {
				return location;
			}
			
			// Each call opens a new stream for the same location.
			public InputStream getInputStream() throws IOException {
				return Resources.getConfigResourceAsStream(location);
			}
		};
		
		return rs;
	}

}
