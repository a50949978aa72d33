/*
 * Runs an in-process HTTP server on the loopback interface with one handler that decodes each
 * request body as a serialized string message and answers with a serialized reply, so client
 * transports can be tested without a running node. The constructor binds and starts the server,
 * base() gives the address tests append a path to, and close() stops it. Messages marked as
 * asynchronous are put on the public dispatched queue, which the server's thread fills while a
 * test thread polls it.
 */
package com.bradato.transport;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.ExceptionResponse;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.StringMessage;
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

/**
 * A test endpoint on 127.0.0.1 that answers as a node's HTTP transport servlet does: /echo reads
 * a string message and replies "re:" and its text, "fail" gets an exception reply, and a message
 * sent asynchronously is only recorded.
 */
public final class EchoServer implements AutoCloseable {

    /**
     * Bound and started in the constructor and stopped by close(), so each instance serves on one
     * port for its whole life.
     */
    private final HttpServer server;
    /** The texts of the messages dispatched asynchronously. */
    public final BlockingQueue<String> dispatched = new LinkedBlockingQueue<String>();

    public EchoServer() throws IOException {
        // Port 0 lets the operating system choose a free port, so several servers never collide; a
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    // Only ClassNotFoundException from decoding is turned into an error status
                    // below; other failures leave the handler through the finally block alone.
                    StringMessage msg = (StringMessage) XMLSerializer.getInstance().deserialize(ex.getRequestBody());
                    // Only the presence of the header matters, not its value.
                    if (ex.getRequestHeaders().getFirst(HttpClientTransport.ASYNC_HEADER) != null) {
                        // Queued before the response is sent, so the text is waiting once the 204
                        // reaches the client.
                        dispatched.add(msg.getValue());
                        // A length of -1 sends no body at all.
                        ex.sendResponseHeaders(204, -1);
                        return;
                    }
                    // The text "fail" selects an exception reply carrying FAILED_WRITE; any other
                    // text, e.g. "hi", gives a string reply "re:hi".
                    PlatformMessage reply = msg.getValue().equals("fail")
                            ? new ExceptionResponse(new BradatoException(PlatformError.FAILED_WRITE, "refused %s", msg.getValue()))
                            : new StringMessage("re:" + msg.getValue());
                    // The reply is buffered first because sendResponseHeaders needs the exact body
                    // length before any byte is written.
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    XMLSerializer.getInstance().serialize(reply, body, true);
                    ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                    ex.sendResponseHeaders(200, body.size());
                    try (OutputStream out = ex.getResponseBody()) {
                        body.writeTo(out);
                    }
                } catch (ClassNotFoundException e) {
                    // A request naming a class the serializer cannot load gets 500 with no body.
                    ex.sendResponseHeaders(500, -1);
                } finally {
                    // Runs on every path, including the early 204 return, so no exchange is left
                    // open.
                    ex.close();
                }
            }
        });
        server.start();
    }

    /** @return http://127.0.0.1:port */
    public String base() {
        // The port is read from the bound address because 0 was requested.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
