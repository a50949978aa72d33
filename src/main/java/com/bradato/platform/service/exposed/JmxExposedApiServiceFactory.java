package com.bradato.platform.service.exposed;

import com.bradato.mule.MuleUtils;
import com.bradato.platform.esb.exposedapi.JmxExposedApiHandler;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.service.AbstractClientApiFactory;
import com.bradato.service.JmxAuthParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.JMException;
import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Supports calling the exposed java apis of another process through its node's JMX: the service
 * instance names the host and the JMX port of the node ({@link JmxExposedApiHandler}), its
 * description the MBean of the api. Inside the node that registered the api, the local
 * implementation is used.
 */
public class JmxExposedApiServiceFactory<T> extends AbstractClientApiFactory<T> {

	/** The open JMX connections of this process, by service URL and user. */
	private static final Map<String, JMXConnector> connectors = new HashMap<String, JMXConnector>();

	@Override
	public T getApi(Class<T> clazz) throws BradatoException {
		// With no service instance, the api is served by this process's own implementation instead
		// of JMX.
		if (getServiceInstance() == null) {
			return new LocalExposedApiServiceFactory<T>().getApi(clazz);
		}
		String url = MuleUtils.getJmxServiceUrl(getAddress(), getPort());
		try {
			JMXConnector connector = connect(url, getParams(JmxAuthParams.class));
			// The instance's description must be a valid MBean object name; a malformed one raises
			// a JMException and ends as JMX_ERROR.
			ObjectName name = new ObjectName(getServiceInstance().getPayload().getDescription());
			return JMX.newMBeanProxy(connector.getMBeanServerConnection(), name, clazz);
		} catch (IOException | JMException e) {
			throw new BradatoException(PlatformError.JMX_ERROR, e, "Could not reach %s over JMX at %s", clazz.getName(), url);
		}
	}

	/** @return the open connection to the URL as the user, connecting if there is none */
	private static synchronized JMXConnector connect(String url, JmxAuthParams auth) throws IOException {
		String user = auth == null ? null : auth.getUsername();
		String key = url + "/" + user;
		// One connection per URL and user, shared by all callers; with no user, the key ends in
		// "/null", apart from every named user.
		JMXConnector connector = connectors.get(key);
		if (connector != null) {
			try {
				// A cheap probe: it throws IOException once the connection is closed or broken,
				// and the stale entry is then replaced below.
				connector.getConnectionId();
				return connector;
			} catch (IOException e) {
				// closed or broken: connect again below
			}
		}
		Map<String, Object> env = new HashMap<String, Object>();
		if (user != null) {
			// Credentials go out only when a user name is given, paired with its password as the
			// JMX credentials array.
			env.put(JMXConnector.CREDENTIALS, new String[] { user, auth.getPassword() });
		}
		connector = JMXConnectorFactory.connect(new JMXServiceURL(url), env);
		connectors.put(key, connector);
		return connector;
	}
}
