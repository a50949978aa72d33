package com.bradato.platform.esb.exposedapi;

import com.bradato.client.exposedapi.ExposedApiContainer;
import com.bradato.client.exposedapi.JMXUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.exposedapi.jmx.JmxManageable;
import com.bradato.sdk.error.PlatformError;

import javax.management.JMException;
import javax.management.ObjectName;

/**
 * Publishes as MBeans the exposed APIs whose interface (or implementation) is marked
 * {@link JmxManageable}, named <code>Bradato:type=&lt;type&gt;,name=&lt;api&gt;</code>. With remote
 * authentication on, only authenticated JMX connections may use them.
 */
public class JmxExposedApiHandler implements ExposedApiHandler {

    private boolean jmxRemoteAuthEnabled = false;

    public void setJmxRemoteAuthEnabled(boolean jmxRemoteAuthEnabled) {
        this.jmxRemoteAuthEnabled = jmxRemoteAuthEnabled;
    }

    private static boolean isManageable(ExposedApiContainer api) {
        return api.getApiClass().isAnnotationPresent(JmxManageable.class)
                || api.getImplementation().getClass().isAnnotationPresent(JmxManageable.class);
    }

    static ObjectName objectName(ExposedApiContainer api) throws JMException {
        return new ObjectName("Bradato:type=" + clean(api.getType()) + ",name=" + clean(api.getName()));
    }

    /** Replaces the characters that an unquoted object name value can not hold. */
    private static String clean(String value) {
        return value.replaceAll("[,=:\"*?\\\\\n]", "_");
    }

    @Override
    public void register(ExposedApiContainer api) throws BradatoException {
        if (!isManageable(api)) {
            return;
        }
        try {
            JMXUtils.registerMBean(api.getImplementation(), objectName(api), jmxRemoteAuthEnabled);
        } catch (JMException e) {
            throw new BradatoException(PlatformError.JMX_ERROR, e, "Failed to publish %s over JMX", api.getName());
        }
    }

    @Override
    public void unregister(ExposedApiContainer api) throws BradatoException {
        if (!isManageable(api)) {
            return;
        }
        try {
            JMXUtils.unregisterMBean(objectName(api));
        } catch (JMException e) {
            throw new BradatoException(PlatformError.JMX_ERROR, e, "Failed to withdraw %s from JMX", api.getName());
        }
    }
}
