/*
 * Checks that MessageUtils picks a client transport by the URI scheme: an http URI reaches the
 * echo server, a synchronous send returns its reply, and a send with false returns null while the
 * message arrives in the server's dispatched queue. An unknown scheme throws TransportException. A
 * second test checks how plain queue names are mapped to the default transport and its scheme.
 */
package com.bradato.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.sdk.TransportException;
import com.bradato.sdk.esb.StringMessage;
import com.bradato.transport.ClientTransportRegistry;
import com.bradato.transport.EchoServer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MessageUtilsTest {

    @Test
    public void sendsThroughTheTransportOfTheScheme() throws Exception {
        try (EchoServer server = new EchoServer()) {
            assertEquals("re:hi", ((StringMessage) MessageUtils.send(new StringMessage("hi"), server.base() + "/echo")).getValue());
            assertNull(MessageUtils.send(new StringMessage("later"), server.base() + "/echo", false));
            // The dispatch runs apart from the call, so the test waits on the queue for up to five
            // seconds instead of checking it at once.
            assertEquals("later", server.dispatched.poll(5, TimeUnit.SECONDS));
        } finally {
            // Resets the registry in a finally block so a transport created here is not left
            // behind for other tests.
            ClientTransportRegistry.resetTransports();
        }
        try {
            // No transport is registered for this scheme, so sending fails before any connection.
            MessageUtils.send(new StringMessage("x"), "nosuch://queue");
            fail("unknown scheme accepted");
        } catch (TransportException expected) {
            // no transport
        }
    }

    @Test
    public void namesQueuesOfTheDefaultTransport() {
        // A bare name is given the default transport's scheme, while a URI that already has a
        // scheme is returned unchanged.
        assertEquals("avm://ingest", MessageUtils.getQueueURI("ingest", null));
        assertEquals("node://x", MessageUtils.getQueueURI("node://x", null));
        assertTrue(MessageUtils.usesDefaultTransport("ingest"));
        assertTrue(MessageUtils.usesDefaultTransport("avm://ingest"));
        assertFalse(MessageUtils.usesDefaultTransport("http://localhost:1/x"));
        assertTrue(MessageUtils.usesAieTransportProtocol("lb://queryWorkflow"));
        assertFalse(MessageUtils.usesAieTransportProtocol("queryWorkflow"));
        // No queue named "ingest" exists in this test's setup, so the check reports none.
        assertFalse(MessageUtils.isDefaultTransportQueuePresent("ingest"));
    }
}
