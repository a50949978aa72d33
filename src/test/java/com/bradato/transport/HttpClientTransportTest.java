package com.bradato.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.TransportException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.ExceptionResponse;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.StringMessage;
import com.bradato.util.MessageUtils;
import com.bradato.util.XMLSerializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Messages sent over HTTP as a node's HTTP transport servlet reads and answers them.
 */
public class HttpClientTransportTest {

    private HttpServer server;
    private String base;
    private final BlockingQueue<String> async = new LinkedBlockingQueue<String>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    StringMessage msg = (StringMessage) XMLSerializer.getInstance().deserialize(ex.getRequestBody());
                    if (ex.getRequestHeaders().getFirst(HttpClientTransport.ASYNC_HEADER) != null) {
                        async.add(msg.getValue());
                        ex.sendResponseHeaders(204, -1);
                        return;
                    }
                    PlatformMessage reply = msg.getValue().equals("fail")
                            ? new ExceptionResponse(new BradatoException(PlatformError.FAILED_WRITE, "refused %s", msg.getValue()))
                            : new StringMessage("re:" + msg.getValue());
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    XMLSerializer.getInstance().serialize(reply, body, true);
                    ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                    ex.sendResponseHeaders(200, body.size());
                    try (OutputStream out = ex.getResponseBody()) {
                        body.writeTo(out);
                    }
                } catch (ClassNotFoundException e) {
                    ex.sendResponseHeaders(500, -1);
                } finally {
                    ex.close();
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        ClientTransportRegistry.resetTransports();
        server.stop(0);
    }

    @Test
    public void sendsAndDispatchesByScheme() throws Exception {
        PlatformMessage reply = MessageUtils.send(new StringMessage("hi"), base + "/echo");
        assertEquals("re:hi", ((StringMessage) reply).getValue());
        assertNull(MessageUtils.send(new StringMessage("later"), base + "/echo", false));
        assertEquals("later", async.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void anExceptionReplyIsThrown() throws Exception {
        try {
            MessageUtils.send(new StringMessage("fail"), base + "/echo");
            fail("exception reply returned");
        } catch (TransportException e) {
            assertEquals(PlatformError.FAILED_WRITE, e.getErrorCode());
        }
        try {
            MessageUtils.send(new StringMessage("x"), base + "/missing");
            fail("404 accepted");
        } catch (TransportException expected) {
            // no such endpoint
        }
    }

    @Test
    public void namesQueuesOfTheDefaultTransport() {
        assertEquals("avm://ingest", MessageUtils.getQueueURI("ingest", null));
        assertEquals("node://x", MessageUtils.getQueueURI("node://x", null));
        assertTrue(MessageUtils.usesDefaultTransport("ingest"));
        assertTrue(MessageUtils.usesDefaultTransport("avm://ingest"));
        assertFalse(MessageUtils.usesDefaultTransport("http://localhost:1/x"));
        assertTrue(MessageUtils.usesAieTransportProtocol("lb://queryWorkflow"));
        assertFalse(MessageUtils.usesAieTransportProtocol("queryWorkflow"));
        try {
            MessageUtils.send(new StringMessage("x"), "nosuch://queue");
            fail("unknown scheme accepted");
        } catch (BradatoException expected) {
            // no transport
        }
    }
}
