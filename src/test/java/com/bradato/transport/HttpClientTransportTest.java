/*
 * Drives the HTTP client transport against a fresh echo server for each test: a synchronous send
 * returns the decoded reply, an asynchronous dispatch reaches the server's queue, and an exception
 * reply or an unknown path comes back as a thrown TransportException. tearDown shuts the transport
 * down before stopping the server.
 */
package com.bradato.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bradato.sdk.TransportException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.StringMessage;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Messages sent over HTTP as a node's HTTP transport servlet reads and answers them.
 */
public class HttpClientTransportTest {

    private EchoServer server;
    private HttpClientTransport transport;

    @Before
    public void setUp() throws Exception {
        server = new EchoServer();
        // Created per test, so no connection state carries over between tests.
        transport = new HttpClientTransport();
    }

    @After
    public void tearDown() throws Exception {
        transport.shutdown();
        server.close();
    }

    @Test
    public void sendsAndDispatchesOverHttp() throws Exception {
        // The URI returned by createSender is used as the target of both the send and the
        // dispatch.
        URI echo = transport.createSender(URI.create(server.base() + "/echo"), true);
        PlatformMessage reply = transport.sendMessage(new StringMessage("hi"), echo);
        assertEquals("re:hi", ((StringMessage) reply).getValue());
        transport.dispatchMessage(new StringMessage("later"), echo);
        // The poll waits up to five seconds and returns null if nothing arrived, which fails the
        // comparison instead of hanging.
        assertEquals("later", server.dispatched.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void errorsComeBackAsExceptions() throws Exception {
        try {
            // The server answers "fail" with an exception reply; the transport must throw it with
            // its FAILED_WRITE code rather than return it as a message.
            transport.sendMessage(new StringMessage("fail"), URI.create(server.base() + "/echo"));
            fail("exception reply returned");
        } catch (TransportException e) {
            assertEquals(PlatformError.FAILED_WRITE, e.getErrorCode());
        }
        try {
            // No context is registered for /missing, so the server answers 404.
            transport.sendMessage(new StringMessage("x"), URI.create(server.base() + "/missing"));
            fail("404 accepted");
        } catch (TransportException expected) {
            // no such endpoint
        }
    }
}
