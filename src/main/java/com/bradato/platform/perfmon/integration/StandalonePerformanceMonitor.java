package com.bradato.platform.perfmon.integration;

import com.bradato.platform.perfmon.LocalDiskMonitoringApi;
import com.bradato.platform.perfmon.MetricRegistry;
import com.bradato.platform.perfmon.api.MetricRegistrar;
import com.bradato.platform.perfmon.api.MonitoringApi;
import com.bradato.platform.perfmon.derived.DerivedMetric;
import com.bradato.platform.perfmon.model.DerivedMetricDefinition;
import com.bradato.platform.perfmon.model.Metric;
import com.bradato.platform.perfmon.model.MetricData;
import com.bradato.platform.perfmon.model.MetricInstance;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.DefaultEndpoints;
import com.bradato.sdk.error.PlatformError;
import com.bradato.service.AieServiceInfo;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.curator.x.discovery.ServiceInstance;

/**
 * The performance monitor of a single node, run inside the node: it offers the
 * {@link MetricRegistrar} and {@link MonitoringApi} services to the processes' code, samples the
 * registered metrics from their {@link com.bradato.perfmon.server.api.PerfmonClientRemotingServer}
 * every 10 seconds (each metric at its desired interval, a minute by default), computes the
 * derived metrics and records everything in a {@link MetricRegistry} in its data directory.
 *
 * <p>The values of an instance registered by several processes are added up for COMBINEDTREND
 * metrics; for other metrics the first value read is kept.</p>
 */
public class StandalonePerformanceMonitor implements Closeable, MetricRegistrar {

    private static final BradatoLogger log = BradatoLogger.getLogger(StandalonePerformanceMonitor.class);

    /**
     * Period of the sampling rounds; desired intervals are met only to within a tick.
     */
    static final long TICK_MS = 10000L;
    /**
     * Used when a metric's desired sample interval is zero or less.
     */
    static final long DEFAULT_SAMPLE_INTERVAL_MS = 60000L;
    /**
     * Bounds each connect and each read, so a process that does not answer delays a round instead
     * of stopping it.
     */
    private static final int HTTP_TIMEOUT_MS = 5000;

    /**
     * Read without the lock by LocalRegistrar and LocalMonitoringApi, hence volatile.
     */
    private static volatile StandalonePerformanceMonitor running = null;

    private String dataDirectory;
    private MetricRegistry registry;
    private ScheduledExecutorService sampler;
    private final List<ServiceInstance<AieServiceInfo>> services = new ArrayList<ServiceInstance<AieServiceInfo>>();

    /** The sampled instances by id, with the processes that offer them. */
    private final Map<Long, Sampled> sampled = new LinkedHashMap<Long, Sampled>();
    private final List<DerivedMetric> derived = new ArrayList<DerivedMetric>();
    /**
     * Definitions already instantiated, so one sent by several processes is evaluated once per
     * round; relies on their equals and hashCode.
     */
    private final Set<DerivedMetricDefinition> derivedDefinitions = new HashSet<DerivedMetricDefinition>();
    /**
     * Used only by sampleOnce, outside the lock; the single sampler thread runs one round at a
     * time.
     */
    private final Set<String> failingClients = new HashSet<String>();

    private static final class Sampled {
        final Set<String> clients = new LinkedHashSet<String>();
        /**
         * 0 makes a new instance due at the first round.
         */
        long lastSample = 0L;
    }

    public void setDataDirectory(String dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    /**
     * Opens the data directory, offers the services and starts sampling; does nothing when
     * already started.
     *
     * @throws BradatoException when the data directory can not be used or the services can not be offered
     */
    public void start() throws BradatoException {
        synchronized (this) {
            if (registry != null) {
                return;
            }
            MetricRegistry reg = new MetricRegistry();
            reg.setDataDirectory(dataDirectory);
            try {
                reg.afterPropertiesSet();
            } catch (Exception e) {
                throw new BradatoException(PlatformError.FAILED_TO_START, e, "Could not open the perfmon data directory %s", dataDirectory);
            }
            // Kept only once opened, so a failed start leaves the monitor unstarted and can be
            // retried.
            registry = reg;
            // Set before the services are offered, so their local classes find this monitor.
            running = this;
        }
        // Offered without holding the monitor's lock: registering a service tells its listeners,
        // which register their metrics here from their own threads and wait for that.
        int port = Platform.instance.getPort(DefaultEndpoints.Ports.PERFMON_REMOTE_SERVER_OFFSET);
        offer(MonitoringApi.class, LocalMonitoringApi.class, port);
        offer(MetricRegistrar.class, LocalRegistrar.class, port);
        synchronized (this) {
            sampler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "standalone-perfmon");
                    t.setDaemon(true);
                    return t;
                }
            });
            // Fixed delay: the next round starts a tick after the previous one ended, so slow
            // reads never make rounds overlap.
            sampler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    // An exception escaping the task would cancel all its later runs.
                    try {
                        sampleOnce();
                    } catch (RuntimeException e) {
                        log.error(PlatformError.PERFORMANCE_MONITOR_METRIC_GATHERING_ERROR, e, "Sampling metrics failed");
                    }
                }
            }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
        }
        log.info("Performance monitor started, data in %s", dataDirectory);
    }

    /** Offers a service of this process only: the monitor serves the node it runs in. */
    private void offer(Class<?> api, Class<?> localClass, int port) throws BradatoException {
        AieServiceInfo info = ServiceFactory.prepareServiceInfo("Standalone performance monitor", null, null);
        info.setLocalClass(localClass);
        ServiceInstance<AieServiceInfo> si = ServiceFactory.prepareServiceInstanceBuilder(api.getName(), info, port).build();
        ServiceFactory.registerService(si, false);
        synchronized (this) {
            services.add(si);
        }
    }

    /**
     * Takes this monitor's lock before the registry's; code taking both must keep that order.
     */
    @Override
    public synchronized List<MetricInstance> registerMetrics(String clientUri, List<MetricInstance> instances,
            List<DerivedMetricDefinition> derivedMetrics) throws BradatoException {
        // under the registry's lock, which its readers take: they see the instances together
        // with the instances derived from them
        synchronized (registry) {
            return register(clientUri, instances, derivedMetrics);
        }
    }

    private List<MetricInstance> register(String clientUri, List<MetricInstance> instances,
            List<DerivedMetricDefinition> derivedMetrics) throws BradatoException {
        List<MetricInstance> res = new ArrayList<MetricInstance>();
        try {
            for (MetricInstance mi : instances) {
                // The registry hands back the instance it knows, so one instance registered by
                // several processes has one id and one Sampled listing them all.
                MetricInstance known = registry.register(mi);
                Sampled s = sampled.get(known.getId());
                if (s == null) {
                    s = new Sampled();
                    sampled.put(known.getId(), s);
                }
                s.clients.add(clientUri);
                res.add(known);
            }
        } catch (IOException e) {
            // Instances registered before the failure stay registered; the derived definitions are
            // then not looked at.
            throw new BradatoException(PlatformError.FAILED_WRITE, e, "Could not register the metrics of %s", clientUri);
        }
        if (derivedMetrics != null) {
            for (DerivedMetricDefinition def : derivedMetrics) {
                if (derivedDefinitions.contains(def)) {
                    continue;
                }
                try {
                    // The class must be a DerivedMetric with a public no-argument constructor.
                    DerivedMetric dm = (DerivedMetric) Class.forName(def.getClassName()).newInstance();
                    dm.init(def);
                    derived.add(dm);
                    derivedDefinitions.add(def);
                } catch (ReflectiveOperationException | ClassCastException | IllegalArgumentException e) {
                    log.error(PlatformError.CONFIGURATION_ERROR, e, "Derived metric %s is not valid", def);
                }
            }
        }
        // the derived instances are made with the instances they derive from, before any value
        derive(new Context(0L, null));
        return res;
    }

    /**
     * Samples the instances that are due from the processes offering them, records their
     * values, then computes and records the derived metrics.
     */
    void sampleOnce() {
        // One time for the whole round, shared by sampled and derived values.
        long now = System.currentTimeMillis();
        Map<String, List<Long>> due = new LinkedHashMap<String, List<Long>>();
        // Due instances are chosen under the lock, which is released for the HTTP reads so
        // registrations are not held up.
        synchronized (this) {
            if (registry == null) {
                return;
            }
            for (Map.Entry<Long, Sampled> e : sampled.entrySet()) {
                long interval = registry.getInstance(e.getKey()).getMetric().getDesiredSampleInterval();
                if (interval <= 0) {
                    interval = DEFAULT_SAMPLE_INTERVAL_MS;
                }
                // half a tick of slack, so an interval that is a multiple of the tick is kept
                if (now - e.getValue().lastSample + TICK_MS / 2 >= interval) {
                    // Set even if the read then fails, so a failing process is asked again only
                    // after its interval. With 60000 ms, a round 59990 ms later is due: 59990 +
                    // 5000 >= 60000.
                    e.getValue().lastSample = now;
                    // Grouped by process: one request per process per round.
                    for (String client : e.getValue().clients) {
                        List<Long> ids = due.get(client);
                        if (ids == null) {
                            ids = new ArrayList<Long>();
                            due.put(client, ids);
                        }
                        ids.add(e.getKey());
                    }
                }
            }
        }
        Map<Long, List<Double>> read = new HashMap<Long, List<Double>>();
        for (Map.Entry<String, List<Long>> e : due.entrySet()) {
            try {
                for (Map.Entry<Long, Double> v : fetch(e.getKey(), e.getValue()).entrySet()) {
                    List<Double> list = read.get(v.getKey());
                    if (list == null) {
                        list = new ArrayList<Double>();
                        read.put(v.getKey(), list);
                    }
                    list.add(v.getValue());
                }
                // remove is true only when the process had been failing, so recovery is logged
                // once.
                if (failingClients.remove(e.getKey())) {
                    log.info("Reading metrics from %s again", e.getKey());
                }
            } catch (IOException ex) {
                // add is true only on the first failure: a warning then, debug afterwards.
                if (failingClients.add(e.getKey())) {
                    log.warn(PlatformError.PERFORMANCE_MONITOR_METRIC_GATHERING_ERROR, ex, "Could not read metrics from %s", e.getKey());
                } else {
                    log.debug("Still can not read metrics from %s: %s", e.getKey(), ex);
                }
            }
        }
        synchronized (this) {
            // close may have run during the reads; then nothing is recorded.
            if (registry == null) {
                return;
            }
            Set<Long> updated = new HashSet<Long>();
            for (Map.Entry<Long, List<Double>> e : read.entrySet()) {
                MetricInstance mi = registry.getInstance(e.getKey());
                double value = combine(mi.getMetric().getType(), e.getValue());
                // NaN when every value read was NaN: nothing is recorded and the instance is not
                // updated.
                if (!Double.isNaN(value)) {
                    record(mi, now, value, updated);
                }
            }
            // After all sampled values are recorded, so derived metrics see this round's values.
            derive(new Context(now, updated));
        }
    }

    private void derive(Context ctx) {
        // In the order added; record puts derived ids in updated, so a derived metric can use one
        // added before it in the same round. One that throws does not stop the rest.
        for (DerivedMetric dm : derived) {
            try {
                dm.evaluate(ctx);
            } catch (RuntimeException e) {
                log.error(PlatformError.PERFORMANCE_MONITOR_METRIC_GATHERING_ERROR, e, "Could not compute derived metric %s", dm.getDefinition());
            }
        }
    }

    /** @return the sum of the values read for a COMBINEDTREND, else the first; NaN values left out */
    static double combine(Metric.Type type, List<Double> values) {
        // COMBINEDTREND [3, NaN, 4] gives 7; other types [NaN, 5, 6] give 5; an empty or all-NaN
        // list gives NaN.
        double res = Double.NaN;
        for (double v : values) {
            if (Double.isNaN(v)) {
                continue;
            }
            if (type != Metric.Type.COMBINEDTREND) {
                return v;
            }
            res = Double.isNaN(res) ? v : res + v;
        }
        return res;
    }

    private void record(MetricInstance mi, long time, double value, Set<Long> updated) {
        try {
            registry.addData(mi.getId(), time, value);
            // Only after a successful write, so derived metrics never count a value that was not
            // stored.
            updated.add(mi.getId());
        } catch (IOException e) {
            log.error(PlatformError.FAILED_WRITE, e, "Could not record a value of %s", mi);
        }
    }

    /** Reads values from a process: one line "ID VALUE" per id. */
    private static Map<Long, Double> fetch(String clientUri, List<Long> ids) throws IOException {
        StringBuilder query = new StringBuilder();
        for (Long id : ids) {
            // Ids 3 and 7 give "?ids=3,7".
            query.append(query.length() == 0 ? "" : ",").append(id);
        }
        HttpURLConnection con = (HttpURLConnection) new URL(clientUri + "?ids=" + query).openConnection();
        con.setConnectTimeout(HTTP_TIMEOUT_MS);
        con.setReadTimeout(HTTP_TIMEOUT_MS);
        try {
            if (con.getResponseCode() != 200) {
                throw new IOException("HTTP " + con.getResponseCode() + " from " + clientUri);
            }
            Map<Long, Double> res = new HashMap<Long, Double>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String[] parts = line.trim().split(" ");
                    // Lines that do not split into exactly two parts at single spaces are skipped;
                    // a bad number fails the whole response, so none of its values are kept.
                    if (parts.length == 2) {
                        try {
                            res.put(Long.valueOf(parts[0]), Double.valueOf(parts[1]));
                        } catch (NumberFormatException e) {
                            throw new IOException("Bad metric value line from " + clientUri + ": " + line, e);
                        }
                    }
                }
            }
            return res;
        } finally {
            con.disconnect();
        }
    }

    /**
     * What the derived metrics see of this monitor during one round; without updated instances,
     * every instance counts as updated and the derived instances are only registered.
     */
    private final class Context implements DerivedMetric.Context {
        private final long now;
        private final Set<Long> updated;

        Context(long now, Set<Long> updated) {
            this.now = now;
            this.updated = updated;
        }

        @Override
        public List<MetricInstance> getInstances(String metricName) {
            return registry.getInstancesByName(metricName);
        }

        @Override
        public MetricData getLastData(MetricInstance instance) {
            try {
                return registry.getLastData(instance.getId(), 2);
            } catch (IOException e) {
                log.error(PlatformError.FAILED_READ, e, "Could not read the values of %s", instance);
                // Empty data makes last, delta and perSecond NaN, so a failed read yields no
                // derived value.
                return new MetricData(new long[0], new double[0]);
            }
        }

        @Override
        public boolean isUpdated(MetricInstance instance) {
            return updated == null || updated.contains(instance.getId());
        }

        @Override
        public void record(MetricInstance instance, double value) {
            try {
                MetricInstance mi = registry.register(instance);
                // NaN and infinite values are never stored, nor anything at registration; the
                // instance is still registered.
                if (updated != null && !Double.isNaN(value) && !Double.isInfinite(value)) {
                    StandalonePerformanceMonitor.this.record(mi, now, value, updated);
                }
            } catch (IOException e) {
                log.error(PlatformError.FAILED_WRITE, e, "Could not register derived metric %s", instance);
            }
        }
    }

    /** Stops sampling and withdraws the services. */
    @Override
    public synchronized void close() {
        if (registry == null) {
            return;
        }
        if (sampler != null) {
            // Interrupts a round in progress; with registry null below, a round that gets past its
            // reads records nothing.
            sampler.shutdownNow();
        }
        for (ServiceInstance<AieServiceInfo> si : services) {
            try {
                // One service that can not be withdrawn does not keep the others offered.
                ServiceFactory.unregisterService(si);
            } catch (BradatoException e) {
                log.ignoreException(e);
            }
        }
        services.clear();
        registry = null;
        // Cleared only if no other monitor has started since.
        if (running == this) {
            running = null;
        }
    }

    private static StandalonePerformanceMonitor running() throws BradatoException {
        StandalonePerformanceMonitor m = running;
        if (m == null || m.registry == null) {
            throw new BradatoException(PlatformError.PERFORMANCE_MONITOR_UNAVAILABLE, "The performance monitor is not running");
        }
        return m;
    }

    /** The {@link MetricRegistrar} service as seen in this process: the running monitor. */
    public static class LocalRegistrar implements MetricRegistrar {
        @Override
        public List<MetricInstance> registerMetrics(String clientUri, List<MetricInstance> instances,
                List<DerivedMetricDefinition> derivedMetrics) throws BradatoException {
            return running().registerMetrics(clientUri, instances, derivedMetrics);
        }
    }

    /** The {@link MonitoringApi} service as seen in this process: the running monitor's data. */
    public static class LocalMonitoringApi extends LocalDiskMonitoringApi {
        public LocalMonitoringApi() throws BradatoException {
            // Keeps the registry of the monitor running when this API is made.
            setMetricRegistry(running().registry);
        }
    }
}
