/*
 * An HTTPS transport that changes only how the Jetty connector is built. Security settings come
 * from the global application configuration. The key store and trust store file names are resolved
 * as config resources, and the stores and passwords are set on an SSL socket connector bound to
 * the port from the transport URI.
 */
package com.bradato.platform.transport;

import com.bradato.admin.api.model.config.ModelSecurityInfo;
import com.bradato.app.Bradato;
import com.bradato.bus.Resources;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.error.ConfigurationError;

import java.net.URI;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ssl.SslSocketConnector;

public class HttpsTransport extends HttpTransport
{
	
	/**
	 * Constructs an https connector on the given URI.
	 */
	@Override
	protected Connector createConnector(URI uri) {
		// The security settings are read each time a connector is built, not cached.
		final ModelSecurityInfo sec = Bradato.getInstance().getConfiguration().getSecurityInfo();
		SslSocketConnector sslConnector = new SslSocketConnector();
		
		// exclude the SSLv3 protocol
		sslConnector.getSslContextFactory().setExcludeProtocols("SSLv3");
		
		URI keyStore = null;
		URI trustStore = null;
		try {
			keyStore = Resources.getConfigResourceUri(sec.getKeyStoreFileName());
			// A store that cannot be found stops startup with a configuration error, so no
			// connector is returned without both stores.
			if (keyStore == null) {
				throw new BradatoRuntimeException(ConfigurationError.INVALID_CONFIGURATION, "Could not locate key store file %s", sec.getKeyStoreFileName());
			}
			trustStore = Resources.getConfigResourceUri(sec.getTrustStoreFileName());
			if (trustStore == null) {
				throw new BradatoRuntimeException(ConfigurationError.INVALID_CONFIGURATION, "Could not locate trust store file %s", sec.getTrustStoreFileName());
			}
		} catch (BradatoException ae) {
			// Checked lookup failures are wrapped in the unchecked platform exception, because
			// createConnector declares no checked exceptions.
			throw new BradatoRuntimeException(ae);
		}
		sslConnector.setKeystore(keyStore.toString());
		sslConnector.setTruststore(trustStore.toString());
		sslConnector.setPassword(sec.getStorePassword());
		sslConnector.setKeyPassword(sec.getKeyPassword());
		sslConnector.setTrustPassword(sec.getTrustPassword());
		// Only the port is taken from the URI; the connector host is left at its default.
		sslConnector.setPort(uri.getPort());
		return sslConnector;
	}
	
	/**
	 * This protocol name separates this transport from its HTTP parent.
	 */
	public String getProtocol() {
		return "https";
	}
}
