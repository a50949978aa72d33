package com.bradato.platform.esb.exposedapi;

import com.bradato.client.exposedapi.ExposedApiContainer;
import com.bradato.client.exposedapi.JMXUtils;
import com.bradato.platform.service.exposed.JmxExposedApiServiceFactory;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.exposedapi.jmx.JmxManageable;
import com.bradato.sdk.error.PlatformError;
import com.bradato.service.AieServiceInfo;
import com.bradato.service.JmxAuthParams;
import com.bradato.service.ServiceFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.JMException;
import javax.management.ObjectName;

import org.apache.curator.x.discovery.ServiceInstance;

/**
 * Publishes as MBeans the exposed APIs whose interface (or implementation) is marked
 * {@link JmxManageable}, named <code>Bradato:type=&lt;type&gt;,name=&lt;api&gt;</code>. With remote
 * authentication on, only authenticated JMX connections may use them. With a remote JMX port set,
 * each is also registered as a service on that port, described by its MBean's name, so that other
 * processes reach it through {@link JmxExposedApiServiceFactory}.
 */
public class JmxExposedApiHandler implements ExposedApiHandler {

    private boolean jmxRemoteAuthEnabled = false;
    private int jmxRemotePort = 0;
    private final Map<ObjectName, ServiceInstance<AieServiceInfo>> services = new ConcurrentHashMap<ObjectName, ServiceInstance<AieServiceInfo>>();

    public void setJmxRemoteAuthEnabled(boolean jmxRemoteAuthEnabled) {
        this.jmxRemoteAuthEnabled = jmxRemoteAuthEnabled;
    }

    /** @param jmxRemotePort the port of the node's remote JMX, 0 to register no services */
    public void setJmxRemotePort(int jmxRemotePort) {
        this.jmxRemotePort = jmxRemotePort;
    }

    /**
     * Either the API interface or the implementation's class may carry the annotation. register
     * and unregister both use this test, so only published APIs are withdrawn.
     */
    private static boolean isManageable(ExposedApiContainer api) {
        return api.getApiClass().isAnnotationPresent(JmxManageable.class)
                || api.getImplementation().getClass().isAnnotationPresent(JmxManageable.class);
    }

    static ObjectName objectName(ExposedApiContainer api) throws JMException {
        return new ObjectName("Bradato:type=" + clean(api.getType()) + ",name=" + clean(api.getName()));
    }

    /** Replaces the characters that an unquoted object name value can not hold. */
    private static String clean(String value) {
        // Replaces comma, equals, colon, double quote, star, question mark, backslash and newline
        // with an underscore. For example, "a,b=c" becomes "a_b_c".
        return value.replaceAll("[,=:\"*?\\\\\n]", "_");
    }

    @Override
    public void register(ExposedApiContainer api) throws BradatoException {
        if (!isManageable(api)) {
            return;
        }
        ObjectName name;
        try {
            name = objectName(api);
            // The implementation object itself is the MBean, and the auth flag decides who may use
            // it.
            JMXUtils.registerMBean(api.getImplementation(), name, jmxRemoteAuthEnabled);
        } catch (JMException e) {
            throw new BradatoException(PlatformError.JMX_ERROR, e, "Failed to publish %s over JMX", api.getName());
        }
        // The service is registered only after the MBean is published, so a JMX failure above
        // leaves no service behind. A port of 0 or less registers none.
        if (jmxRemotePort > 0) {
            // The service is described by the MBean's name string, which is how the remote factory
            // finds the bean.
            AieServiceInfo info = ServiceFactory.prepareServiceInfo(name.toString(), JmxExposedApiServiceFactory.class, null);
            if (jmxRemoteAuthEnabled) {
                info.addRequiredParams(JmxAuthParams.class);
            }
            ServiceInstance<AieServiceInfo> service = ServiceFactory.prepareServiceInstanceBuilder(api.getApiClass().getName(), info, jmxRemotePort).build();
            ServiceFactory.registerService(service);
            // Keyed by object name because unregister works the name out again from the API rather
            // than keeping a handle.
            services.put(name, service);
        }
    }

    @Override
    public void unregister(ExposedApiContainer api) throws BradatoException {
        if (!isManageable(api)) {
            return;
        }
        try {
            ObjectName name = objectName(api);
            JMXUtils.unregisterMBean(name);
            // remove yields null when no service was kept for the name, as with port 0. That null
            // is passed on as it is.
            ServiceFactory.unregisterService(services.remove(name));
        } catch (JMException e) {
            throw new BradatoException(PlatformError.JMX_ERROR, e, "Failed to withdraw %s from JMX", api.getName());
        }
    }
}
