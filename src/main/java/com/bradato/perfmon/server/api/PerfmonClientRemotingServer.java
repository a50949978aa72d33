package com.bradato.perfmon.server.api;

import com.bradato.perfmon.client.api.MetricDefinitionSource;
import com.bradato.perfmon.client.api.MetricValueSource;
import com.bradato.platform.perfmon.api.MetricRegistrar;
import com.bradato.platform.perfmon.model.DerivedMetricDefinition;
import com.bradato.platform.perfmon.model.MetricInstance;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;
import com.bradato.service.ServiceListener;
import com.bradato.util.BradatoLogger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * The side of the performance monitor that lives in each process offering metrics. It registers
 * the process's {@link MetricDefinitionSource}s with the monitor's {@link MetricRegistrar}
 * service, keeps their value sources, and answers the monitor's sampling requests over HTTP on
 * its port: <code>GET /perfmon/values?ids=ID,ID,...</code> answers one <code>ID VALUE</code>
 * line per id (NaN for a value that can not be read). Only the monitor's host (and this host)
 * may ask.
 *
 * <p>Registrations made while no monitor is available are kept and made when one becomes
 * available.</p>
 */
public class PerfmonClientRemotingServer implements Closeable {

    private static final BradatoLogger log = BradatoLogger.getLogger(PerfmonClientRemotingServer.class);

    /** The path the values are read at. */
    public static final String VALUES_PATH = "/perfmon/values";

    /**
     * Volatile, because current() reads it without the lock.
     */
    private static volatile PerfmonClientRemotingServer current = null;

    private final int port;
    private final String perfmonHost;
    /**
     * Resolved on the first request from another host, then cached. A failed lookup is not cached,
     * so it is tried again on the next request.
     */
    private volatile List<InetAddress> allowed = null;
    private HttpServer server;
    /**
     * One thread, so registrations run one at a time in the order submitted.
     */
    private final ExecutorService registrations = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "perfmon-client-registration");
            t.setDaemon(true);
            return t;
        }
    });
    private final Map<Long, MetricValueSource> valueSources = new ConcurrentHashMap<Long, MetricValueSource>();
    /**
     * Copy-on-write, so serviceAvailable can remove entries while iterating its snapshot.
     */
    private final List<Pending> pending = new CopyOnWriteArrayList<Pending>();

    private static final class Pending {
        final String name;
        final List<MetricDefinitionSource> sources;

        Pending(String name, List<MetricDefinitionSource> sources) {
            this.name = name;
            this.sources = sources;
        }
    }

    /**
     * @param port the port to answer sampling requests on
     * @param perfmonHost the host of the performance monitor, or null to answer any host
     */
    public PerfmonClientRemotingServer(int port, String perfmonHost) {
        this.port = port;
        this.perfmonHost = perfmonHost;
    }

    /** @return the started server of this process, or null when none runs */
    public static PerfmonClientRemotingServer current() {
        return current;
    }

    /**
     * Starts answering sampling requests and makes this the current server.
     *
     * @throws BradatoException when the port can not be opened
     */
    public synchronized void start() throws BradatoException {
        try {
            // A backlog of 0 lets the system choose the queue length.
            server = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (IOException e) {
            throw new BradatoException(PlatformError.SERVER_STARTUP_FAILURE, e, "Could not open the perfmon client port %d", port);
        }
        // One thread, so sampling requests are answered one at a time.
        server.setExecutor(Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "perfmon-client-values");
                t.setDaemon(true);
                return t;
            }
        }));
        server.createContext(VALUES_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        current = this;
        ServiceFactory.addServiceListener(MetricRegistrar.class, new ServiceListener() {
            @Override
            public void serviceAvailable() {
                for (Pending p : pending) {
                    // Removed before the retry. A retry that again finds no monitor adds a new
                    // entry in register.
                    pending.remove(p);
                    registerMetricDefinitionSources(p.name, p.sources);
                }
            }
        });
        log.info("Perfmon client listening on port %d", port);
    }

    /** @return the URI the monitor reads this process's values at */
    private String getValuesUri() {
        // The host and port are taken at each registration. The monitor is given this uri to read
        // values from.
        return "http://" + Platform.instance.getHost() + ":" + port + VALUES_PATH;
    }

    public Future<Void> registerMetricDefinitionSources(String name, Collection<? extends MetricDefinitionSource> sources) {
        return registerMetricDefinitionSources(name, sources, null);
    }

    /**
     * Registers, in the background, the metrics of the sources with the performance monitor.
     *
     * @param name what the sources are, for the log
     * @param sources the sources
     * @param whenDone called when the registration has ended, whether it worked or not; may be null
     * @return the registration, failing with the cause when it failed
     */
    public Future<Void> registerMetricDefinitionSources(final String name, Collection<? extends MetricDefinitionSource> sources,
            final Callable<Void> whenDone) {
        // Copied in the caller's thread, so later changes to the caller's collection do not reach
        // the background registration.
        final List<MetricDefinitionSource> list = new ArrayList<MetricDefinitionSource>(sources);
        return registrations.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    register(name, list);
                    return null;
                } finally {
                    // Called even when the registration threw. Its own failure would then be the
                    // one the Future reports.
                    if (whenDone != null) {
                        whenDone.call();
                    }
                }
            }
        });
    }

    private void register(String name, List<MetricDefinitionSource> sources) throws BradatoException {
        List<MetricInstance> instances = new ArrayList<MetricInstance>();
        List<MetricValueSource> values = new ArrayList<MetricValueSource>();
        List<DerivedMetricDefinition> derived = new ArrayList<DerivedMetricDefinition>();
        for (MetricDefinitionSource source : sources) {
            Map<MetricInstance, MetricValueSource> available;
            try {
                available = source.getAvailableMetrics();
            } catch (BradatoException | RuntimeException e) {
                log.error(PlatformError.PERFORMANCE_MONITOR_METRIC_GATHERING_ERROR, e, "Could not list the metrics of %s", source);
                // A source that can not list its metrics is skipped, and the other sources are
                // still registered.
                continue;
            }
            for (Map.Entry<MetricInstance, MetricValueSource> e : available.entrySet()) {
                // A null value source means a constant metric. Its fixed value is served as it is.
                MetricValueSource vs = e.getValue() != null ? e.getValue() : constant(e.getKey().getConstantValue());
                if (vs == null) {
                    log.warn(PlatformError.PERFORMANCE_MONITOR_METRIC_GATHERING_ERROR, "Metric %s has neither a value source nor a value", e.getKey());
                    continue;
                }
                instances.add(e.getKey());
                values.add(vs);
            }
            List<DerivedMetricDefinition> d = source.getDerivedMetrics();
            if (d != null) {
                derived.addAll(d);
            }
        }
        MetricRegistrar registrar;
        try {
            registrar = ServiceFactory.getService(MetricRegistrar.class, null, 0L, false);
        } catch (BradatoException e) {
            log.info("No performance monitor available, the %s metrics are registered when one is", name);
            // Keeps the whole source list, so a later retry lists every source's metrics again
            // from scratch.
            pending.add(new Pending(name, sources));
            // Rethrown, so the returned Future fails even though the registration is kept for
            // later.
            throw e;
        }
        List<MetricInstance> registered = registrar.registerMetrics(getValuesUri(), instances, derived);
        // Registered instances are paired with value sources by position. The registrar's list
        // must follow the order of instances.
        for (int i = 0; i < registered.size(); i++) {
            valueSources.put(registered.get(i).getId(), values.get(i));
        }
        log.info("Registered %d %s metrics and %d derived metrics with the performance monitor", registered.size(), name, derived.size());
    }

    private static MetricValueSource constant(final Double value) {
        if (value == null) {
            return null;
        }
        return new MetricValueSource() {
            @Override
            public double getValue() {
                return value;
            }
        };
    }

    private void answer(HttpExchange exchange) throws IOException {
        int code = 200;
        StringBuilder body = new StringBuilder();
        if (!isAllowed(exchange.getRemoteAddress().getAddress())) {
            code = 403;
            body.append("not allowed\n");
        } else {
            String query = exchange.getRequestURI().getQuery();
            // Anything other than "ids=..." gives an empty 200 answer. For example, "ids=3,,7"
            // answers two lines, and the empty id is skipped.
            String ids = query != null && query.startsWith("ids=") ? query.substring(4) : "";
            for (String idStr : ids.split(",")) {
                if (idStr.isEmpty()) {
                    continue;
                }
                try {
                    long id = Long.parseLong(idStr.trim());
                    body.append(id).append(' ').append(read(id)).append('\n');
                } catch (NumberFormatException e) {
                    code = 400;
                    // One bad id discards the lines already written. For example, "ids=3,x"
                    // answers only "bad id x" with 400.
                    body.setLength(0);
                    body.append("bad id ").append(idStr).append('\n');
                    break;
                }
            }
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        // The body is built in full first, so its exact length can be sent.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** @return the value of the instance; NaN when it is unknown or its source fails */
    private double read(long id) {
        MetricValueSource source = valueSources.get(id);
        if (source == null) {
            return Double.NaN;
        }
        try {
            return source.getValue();
        } catch (RuntimeException | LinkageError e) {
            log.debug("Metric value source of instance %d failed: %s", id, e);
            return Double.NaN;
        }
    }

    private boolean isAllowed(InetAddress remote) {
        // With no monitor host configured, any host may read. Loopback is always allowed.
        if (perfmonHost == null || remote.isLoopbackAddress()) {
            return true;
        }
        List<InetAddress> addresses = allowed;
        if (addresses == null) {
            try {
                addresses = Arrays.asList(InetAddress.getAllByName(perfmonHost));
                allowed = addresses;
            } catch (UnknownHostException e) {
                log.warn(PlatformError.PERFORMANCE_MONITOR_UNAVAILABLE, e, "Unknown performance monitor host %s", perfmonHost);
                return false;
            }
        }
        return addresses.contains(remote);
    }

    /** Stops answering and registering. */
    @Override
    public synchronized void close() {
        // Cleared only if no newer server has become current since.
        if (current == this) {
            current = null;
        }
        // Interrupts a running registration and drops queued ones.
        registrations.shutdownNow();
        if (server != null) {
            // Does not wait for requests being answered.
            server.stop(0);
            ((ExecutorService) server.getExecutor()).shutdownNow();
            server = null;
        }
    }
}
