package com.bradato.agent.client;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.admin.Shutdown;
import com.bradato.sdk.admin.ShutdownImmediately;
import com.bradato.sdk.error.PlatformError;
import com.bradato.util.BradatoLogger;
import com.bradato.util.XMLSerializer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The control listener of a process started by an agent (a node listens on its base port plus
 * the admin offset), through which the agent and local tools learn its state and stop it. It
 * answers HTTP on its port under {@link #path}:
 * <ul>
 * <li><code>GET {path}/status</code>: <code>initialized=true|false</code> and
 * <code>admin=URI</code> lines;</li>
 * <li><code>POST {path}</code> with a {@link Shutdown} (or {@link ShutdownImmediately}) message
 * in the platform's XML form: after the message's delay, runs the shutdown in a new thread; the
 * request is answered at once (204).</li>
 * </ul>
 */
public abstract class AbstractAgentChild implements Closeable {

    protected static final BradatoLogger log = BradatoLogger.getLogger(AbstractAgentChild.class);

    /** The path of the listener on its port. */
    protected static final String path = "/admin";

    public static final String STATUS = "/status";
    public static final String INITIALIZED_KEY = "initialized";
    public static final String ADMIN_KEY = "admin";

    private final HttpServer server;
    private final ExecutorService executor;

    /**
     * Starts listening.
     *
     * @param port the port to listen on, on the loopback interface of the host
     * @throws BradatoException when the port can not be opened
     */
    public AbstractAgentChild(int port) throws BradatoException {
        try {
            // Binding to the loopback address means only processes on the same host can reach the
            // listener. A backlog of 0 lets the system choose the queue length.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new BradatoException(PlatformError.SERVER_STARTUP_FAILURE, e, "Could not open the agent listener on port %d", port);
        }
        // One thread serves every request, so a slow request holds up the ones behind it.
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "agent-child-listener");
                // As a daemon thread the listener does not by itself keep the JVM running.
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                AbstractAgentChild.this.handle(exchange);
            }
        });
        server.start();
        log.info("Agent listener started on port %d", port);
    }

    /** @return true once the process has finished starting up */
    public abstract boolean isInitialized();

    /** @return the URI of the process's administration page */
    public abstract URI adminURI();

    /**
     * @param immediate true to stop without waiting for work in progress
     * @return the task that shuts the process down; it runs in its own thread
     */
    protected abstract Runnable shutdownRunnable(boolean immediate);

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // The context matches by prefix, so the path always starts with path and sub is what
            // follows it: "/admin/status" gives "/status", "/admin" gives "".
            String sub = exchange.getRequestURI().getPath().substring(path.length());
            if (sub.equals(STATUS) && "GET".equals(exchange.getRequestMethod())) {
                URI admin = adminURI();
                // A null admin URI is reported as an empty value ("admin=").
                respond(exchange, 200, INITIALIZED_KEY + "=" + isInitialized() + "\n" + ADMIN_KEY + "=" + (admin == null ? "" : admin) + "\n");
            } else if (sub.isEmpty() && "POST".equals(exchange.getRequestMethod())) {
                Object msg;
                try (InputStream in = exchange.getRequestBody()) {
                    msg = XMLSerializer.getInstance().deserialize(in);
                } catch (IOException | ClassNotFoundException e) {
                    respond(exchange, 400, "unreadable message: " + e.getMessage() + "\n");
                    return;
                }
                if (!(msg instanceof Shutdown)) {
                    respond(exchange, 400, "unsupported message " + (msg == null ? null : msg.getClass().getName()) + "\n");
                    return;
                }
                // The shutdown thread is started before the 204 is sent, and the delay runs in
                // that thread, so the caller never waits for the delay.
                shutdown((Shutdown) msg);
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            } else {
                respond(exchange, 404, "unknown request\n");
            }
        } catch (RuntimeException e) {
            log.error(PlatformError.UNHANDLED_EXCEPTION, e, "Agent listener request failed");
            respond(exchange, 500, String.valueOf(e) + "\n");
        }
    }

    private void shutdown(final Shutdown msg) {
        log.info("Shutdown%s requested through the agent listener", msg.isImmediate() ? " (immediate)" : "");
        // The task is created here on the listener thread, before the delay starts.
        final Runnable task = shutdownRunnable(msg.isImmediate());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A negative delay counts as zero. An interrupt ends the wait early and the
                    // shutdown still runs, with the interrupt flag restored.
                    Thread.sleep(Math.max(0L, msg.getDelay()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                task.run();
            }
        }, "agent-child-shutdown");
        t.start();
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        // The length is the UTF-8 byte count, not the character count, so non-ASCII text is not
        // cut short.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Stops listening. */
    @Override
    public void close() throws IOException {
        // stop(0) does not wait for exchanges in progress, and shutdownNow interrupts a request
        // being handled.
        server.stop(0);
        executor.shutdownNow();
    }
}
