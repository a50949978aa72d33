/*
 * Tests JMX publishing. JMXUtils.registerMBean, given an object whose interface is marked
 * @JmxManageable, exposes getters marked @JmxReadable as attributes and the other interface
 * methods as operations. With remote authentication on, JmxExposedApiHandler refuses a caller that
 * has no Subject. Both tests use the platform MBeanServer, so each one unregisters its bean in
 * finally to keep later tests unaffected.
 */
package com.bradato.client.exposedapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.platform.esb.exposedapi.JmxExposedApiHandler;
import com.bradato.sdk.client.exposedapi.ExposedApi;
import com.bradato.sdk.client.exposedapi.jmx.JmxManageable;
import com.bradato.sdk.client.exposedapi.jmx.JmxReadable;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

import org.junit.Test;

public class JMXUtilsTest {

    /** A managed API: one readable attribute and one operation. */
    @JmxManageable
    public interface Counter extends ExposedApi {
        @JmxReadable
        long getCount();

        long add(long n);
    }

    public static class CounterImpl implements Counter {
        private long count;

        @Override
        public long getCount() {
            return count;
        }

        @Override
        public long add(long n) {
            count += n;
            return count;
        }

        /**
         * Public on the class but absent from Counter, so it must not become an attribute.
         */
        public String getSecret() {
            return "hidden";
        }
    }

    @Test
    public void publishesReadableAttributesAndManagedOperations() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("Bradato:type=test,name=counter");
        CounterImpl counter = new CounterImpl();
        JMXUtils.registerMBean(counter, name);
        try {
            // The signature names the primitive "long"; the boxed 5L matches it, and the call
            // returns the new total of 5.
            assertEquals(5L, server.invoke(name, "add", new Object[] { 5L }, new String[] { "long" }));
            // The attribute name "Count" comes from getCount.
            assertEquals(5L, server.getAttribute(name, "Count"));
            // only the marked getters are attributes
            assertEquals(1, server.getMBeanInfo(name).getAttributes().length);
        } finally {
            JMXUtils.unregisterMBean(name);
        }
        assertFalse(server.isRegistered(name));
    }

    @Test
    public void authenticatedApisRefuseCallersWithoutSubject() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        JmxExposedApiHandler handler = new JmxExposedApiHandler();
        handler.setJmxRemoteAuthEnabled(true);
        // The last argument, "bean", becomes the type key of the ObjectName looked up below.
        ExposedApiContainer api = new ExposedApiContainer("Counter", Counter.class, new CounterImpl(), "bean");
        handler.register(api);
        ObjectName name = new ObjectName("Bradato:type=bean,name=Counter");
        try {
            assertTrue(server.isRegistered(name));
            // The test thread runs without an authenticated Subject, so the read is refused; the
            // server reports the SecurityException wrapped in RuntimeMBeanException.
            server.getAttribute(name, "Count");
            fail("unauthenticated caller read the attribute");
        } catch (RuntimeMBeanException expected) {
            assertTrue(expected.getCause() instanceof SecurityException);
        } finally {
            handler.unregister(api);
        }
        // After the handler has unregistered the API, confirmDeregistration must report 0.
        assertEquals(0, JMXUtils.confirmDeregistration());
    }
}
