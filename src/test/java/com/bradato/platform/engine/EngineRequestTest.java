/*
 * Sends two HTTP POSTs with Java-serialized bodies over a loopback socket pair and reads them with
 * EngineRequest on the accepted side. The first body is an IndexStatusRequest and must be
 * returned. The second is a java.io.File and must be refused with an InvalidClassException that
 * names that class. Both requests are buffered in the EngineTransport before parsing, and reset,
 * parse and readRequest are called in that order for each one.
 */
package com.bradato.platform.engine;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The body of a POST to an engine, read by the engine.
 */
public class EngineRequestTest {

    /**
     * Content-Length is set to the serialized size, so the parser knows where one body ends and
     * the next request starts.
     */
    private static byte[] post(Object body) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(body);
        }
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(("POST /engine HTTP/1.1\r\nContent-Length: " + bytes.size() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        bytes.writeTo(request);
        return request.toByteArray();
    }

    @Test
    public void onlyTheClassesThePlatformPostsAreRead() throws Exception {
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            // Port 0 lets the system pick a free loopback port.
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            try (SocketChannel client = SocketChannel.open(server.getLocalAddress()); SocketChannel accepted = server.accept()) {
                byte[] status = post(new IndexStatusRequest());
                byte[] file = post(new File("data"));
                client.write(ByteBuffer.wrap(status));
                client.write(ByteBuffer.wrap(file));
                EngineTransport transport = new EngineTransport(accepted);
                transport.configureBlocking(true);
                // Refills until both requests, status.length plus file.length bytes, are buffered,
                // so all of the input is present before parsing begins.
                while (transport.remaining() < status.length + file.length) {
                    transport.refill();
                }
                EngineRequest request = new EngineRequest("localhost", 0, transport);
                assertTrue(request.reset());
                request.parse();
                assertTrue(request.readRequest() instanceof IndexStatusRequest);
                // The second request starts right after the first body.
                assertTrue(request.reset());
                request.parse();
                try {
                    request.readRequest();
                    fail("read a file from a request");
                } catch (InvalidClassException expected) {
                    assertTrue(expected.getMessage().contains("java.io.File"));
                }
            }
        }
    }
}
