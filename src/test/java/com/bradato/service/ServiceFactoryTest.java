/*
 * Tests ServiceFactory against an in-process ZooKeeper started with Curator's TestingServer. The
 * cases cover a locally registered service calling its local class, a service registered in
 * discovery under another node getting a remote client built by EchoFactory, refusal when required
 * parameters are missing, and timeouts. setUp gives each test a fresh project name and resets the
 * client counter. tearDown clears the factory, the Curator connection and the platform names, so
 * state doesn't carry over between tests.
 */
package com.bradato.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.curator.test.TestingServer;
import org.apache.curator.x.discovery.ServiceInstance;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServiceFactoryTest {

    /** The API of the test service. */
    public interface Echo {
        String echo(String text);
    }

    /** The implementation used on the node that registered the service. */
    public static class LocalEcho implements Echo {
        @Override
        public String echo(String text) {
            return "local:" + text;
        }
    }

    /** A remote client: answers with the instance it talks to and the user it was given. */
    public static class EchoFactory extends AbstractClientApiFactory<Echo> {
        /**
         * Counts clients built by getApi. It is reset in setUp, and the "flaky" branch compares
         * against it.
         */
        static final AtomicInteger made = new AtomicInteger();

        @Override
        public Echo getApi(Class<Echo> clazz) {
            // The counter, address and parameters are captured when each client is built, so each
            // client reports the instance and user it was made with.
            final int n = made.incrementAndGet();
            final String where = getAddress() + ":" + getPort();
            final AuthParams auth = getParams(AuthParams.class);
            return new Echo() {
                @Override
                public String echo(String text) {
                    // Only the first client fails on "flaky", so a retry through a newly built
                    // client succeeds.
                    if (text.equals("flaky") && n == 1) {
                        throw new IllegalStateException("node went away");
                    }
                    return where + ":" + (auth == null ? null : auth.getUsername()) + ":" + text;
                }
            };
        }
    }

    /** Calls an IllegalStateException transient. */
    public static class Transient implements java.util.function.Predicate<Throwable> {
        @Override
        public boolean test(Throwable t) {
            // Treats IllegalStateException as transient, which is what the flaky client throws.
            return t instanceof IllegalStateException;
        }
    }

    private static TestingServer server;
    /**
     * Incremented before each test, giving project names stest1, stest2 and so on.
     */
    private static int projects = 0;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TestingServer(true);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Before
    public void setUp() throws Exception {
        CuratorHelper.setConnectionInfo(server.getConnectString());
        Platform.instance.setProjectName("stest" + (++projects));
        Platform.instance.setNodeName("node1");
        EchoFactory.made.set(0);
    }

    @After
    public void tearDown() throws Exception {
        ServiceFactory.reset();
        CuratorHelper.close();
        CuratorHelper.setConnectionInfo(null);
        Platform.instance.setNodeName(null);
        Platform.instance.setProjectName(null);
    }

    private static ServiceInstance<AieServiceInfo> echoService(String node, int port) throws BradatoException {
        AieServiceInfo info = ServiceFactory.prepareServiceInfo("echo", EchoFactory.class, Transient.class);
        info.setNodeName(node);
        info.setLocalClass(LocalEcho.class);
        info.addRequiredParams(AuthParams.class);
        return ServiceFactory.prepareServiceInstanceBuilder(Echo.class.getName(), info, port).address("127.0.0.1").build();
    }

    @Test
    public void aServiceOfThisProcessUsesItsLocalClass() throws Exception {
        final AtomicInteger available = new AtomicInteger();
        ServiceFactory.addServiceListener(Echo.class, new ServiceListener() {
            @Override
            public void serviceAvailable() {
                available.incrementAndGet();
            }
        });
        ServiceInstance<AieServiceInfo> service = echoService("node1", 17001);
        ServiceFactory.registerService(service);
        // Registration notifies the listener exactly once.
        assertEquals(1, available.get());
        // A timeout of 0 is enough because the service is registered on node1, the current node.
        // The proxy's handler reports LocalEcho as its implementation.
        Echo echo = ServiceFactory.getService(Echo.class, 0L);
        assertEquals("local:x", echo.echo("x"));
        assertSame(LocalEcho.class, ((ServiceProxy) Proxy.getInvocationHandler(echo)).getImplementationClass());
        ServiceFactory.unregisterService(service);
        try {
            // Once the service is unregistered, a lookup on node1 fails with
            // NODE_SPECIFIC_SERVICE_CREATION_FAILURE.
            ServiceFactory.getService(Echo.class, "node1", 0L, false);
            fail("unregistered service found");
        } catch (BradatoException e) {
            assertEquals(PlatformError.NODE_SPECIFIC_SERVICE_CREATION_FAILURE, e.getErrorCode());
        }
    }

    @Test
    public void aServiceOfAnotherProcessIsFoundInZooKeeper() throws Exception {
        // registered by "another process": straight into service discovery
        ServiceDiscoveryHelper.instance().registerService(echoService("node2", 17101));
        // These parameters satisfy the required AuthParams, and EchoFactory reads the username
        // from them.
        ServiceFactory.setFactoryParams(new AuthParams() {
            @Override
            public String getUsername() {
                return "admin";
            }

            @Override
            public String getPassword() {
                return "pw";
            }
        });
        // node2 is not the current node, so the proxy uses a remote client, and its answer joins
        // the instance address, port, user and text.
        Echo echo = ServiceFactory.getService(Echo.class, "node2", 5000L, true);
        assertEquals("127.0.0.1:17101:admin:x", echo.echo("x"));
        // a transient failure makes the proxy look the service up again and retry
        assertTrue(echo.echo("flaky").endsWith(":flaky"));
        // Two clients were built: the first threw on "flaky" and the retry built a second.
        assertEquals(2, EchoFactory.made.get());
    }

    @Test
    public void aServiceIsRefusedWithoutTheParametersItRequires() throws Exception {
        ServiceDiscoveryHelper.instance().registerService(echoService("node2", 17101));
        // A plain Object supplies no AuthParams, so creating the service fails with
        // SERVICE_CREATION_FAILURE.
        ServiceFactory.setFactoryParams(new Object());
        try {
            ServiceFactory.getService(Echo.class, 5000L);
            fail("service created without its credentials");
        } catch (BradatoException e) {
            assertEquals(PlatformError.SERVICE_CREATION_FAILURE, e.getErrorCode());
        }
    }

    @Test
    public void aMissingServiceFailsAfterTheTimeout() throws Exception {
        long start = System.currentTimeMillis();
        try {
            ServiceFactory.getService(Echo.class, 300L);
            fail("missing service found");
        } catch (BradatoException e) {
            assertEquals(PlatformError.SERVICE_CREATION_FAILURE, e.getErrorCode());
        }
        // Nothing is registered, so getService waits out the full 300 ms before failing.
        assertTrue(System.currentTimeMillis() - start >= 300L);
    }
}
