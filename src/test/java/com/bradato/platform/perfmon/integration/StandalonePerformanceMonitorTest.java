/*
 * Starts a standalone monitor with its data in a temporary folder and a client remoting server on
 * a free port. The test then registers one metric definition source through the client and drives
 * two sampling rounds by hand. The source offers a trend metric read from a shared counter, a
 * constant metric with no value source, and a velocity metric derived from the trend. The counter
 * changes between the rounds, and the last values are read back through MonitoringApi. setUp
 * starts the monitor before the client, and tearDown closes them in reverse order, then resets the
 * service factory and the platform host.
 */
package com.bradato.platform.perfmon.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradato.perfmon.client.api.MetricDefinitionSource;
import com.bradato.perfmon.client.api.MetricValueSource;
import com.bradato.perfmon.server.api.PerfmonClientRemotingServer;
import com.bradato.platform.perfmon.api.MonitoringApi;
import com.bradato.platform.perfmon.derived.Velocity;
import com.bradato.platform.perfmon.model.DerivedMetricDefinition;
import com.bradato.platform.perfmon.model.Metric;
import com.bradato.platform.perfmon.model.MetricData;
import com.bradato.platform.perfmon.model.MetricInstance;
import com.bradato.sdk.BradatoException;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;
import com.bradato.util.ObjectUtils;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A node's metrics go through the client server to the standalone monitor, which samples them
 * over HTTP, derives rates and answers the monitoring service.
 */
public class StandalonePerformanceMonitorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandalonePerformanceMonitor monitor;
    private PerfmonClientRemotingServer client;

    @Before
    public void setUp() throws Exception {
        // The host is set before the monitor starts and cleared again in tearDown.
        Platform.instance.setHost("127.0.0.1");
        monitor = new StandalonePerformanceMonitor();
        monitor.setDataDirectory(tmp.newFolder("data-perfmon").getAbsolutePath());
        monitor.start();
        int port;
        // A free port is found by binding port 0; the socket is closed before the client binds
        // that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        client = new PerfmonClientRemotingServer(port, null);
        client.start();
    }

    @After
    public void tearDown() {
        client.close();
        monitor.close();
        ServiceFactory.reset();
        Platform.instance.setHost(null);
    }

    @Test
    public void metricsAreSampledDerivedAndRead() throws Exception {
        // The value source reads this counter at each sample: 100 in the first round, 200 in the
        // second.
        final AtomicLong queries = new AtomicLong(100);
        MetricDefinitionSource source = new MetricDefinitionSource() {
            @Override
            public Map<MetricInstance, MetricValueSource> getAvailableMetrics() throws BradatoException {
                Metric m = new Metric();
                m.setName("queryCount");
                m.setType(Metric.Type.TREND);
                m.setUnits("Queries");
                m.setDesiredSampleInterval(1L);
                MetricInstance mi = new MetricInstance();
                mi.setMetric(m);
                mi.putDimension("nodeset", "n1");

                Metric c = new Metric();
                c.setName("numCores");
                c.setDesiredSampleInterval(1L);
                MetricInstance cores = new MetricInstance();
                cores.setMetric(c);
                // numCores gets its value from here and has a null value source (put below), yet
                // the test still expects 8.0 as its last value.
                cores.setConstantValue(8.0);

                // A LinkedHashMap keeps the two instances in the order they are put.
                Map<MetricInstance, MetricValueSource> res = new LinkedHashMap<MetricInstance, MetricValueSource>();
                res.put(mi, new MetricValueSource() {
                    @Override
                    public double getValue() {
                        return queries.get();
                    }
                });
                res.put(cores, null);
                return res;
            }

            @Override
            public List<DerivedMetricDefinition> getDerivedMetrics() {
                Metric qps = new Metric();
                qps.setName("totalQps");
                // The map names the source metric queryCount and the nodeset dimension for the
                // Velocity class; the test expects exactly one totalQps instance, created at
                // registration.
                return ObjectUtils.newList(new DerivedMetricDefinition(qps, Velocity.class.getName(),
                    ObjectUtils.<String, String>newMap("sourceName", "queryCount", "dimension", "nodeset"), null));
            }
        };
        // Registration returns a future; waiting more than 10 seconds throws TimeoutException and
        // fails the test.
        client.registerMetricDefinitionSources("test", Arrays.asList(source)).get(10, TimeUnit.SECONDS);
        // the derived instance exists with its source, before any value
        assertEquals(1, ServiceFactory.getService(MonitoringApi.class, 0L).getMetricInstanceByName("totalQps").size());

        monitor.sampleOnce();
        // The pause gives the two samples different times, over which the counter rises by 100; if
        // the rate is per second, 100 over about 0.05 s is near 2000, far above the bound checked
        // below.
        Thread.sleep(50);
        queries.set(200);
        monitor.sampleOnce();

        MonitoringApi api = ServiceFactory.getService(MonitoringApi.class, 0L);
        assertEquals(200.0, last(api, "queryCount"), 0);
        assertEquals(8.0, last(api, "numCores"), 0);
        // 100 more queries in well under a second
        assertTrue(last(api, "totalQps") > 100.0);
    }

    /**
     * Asserts that the name has exactly one instance, fetches its last data, asserts that it holds
     * a single value and returns it; a failure message carries the metric name.
     */
    private static double last(MonitoringApi api, String name) throws BradatoException {
        List<MetricInstance> instances = api.getMetricInstanceByName(name);
        assertEquals(name, 1, instances.size());
        // The last data comes back as a map keyed by instance id, so the entry for the same id is
        // taken.
        MetricData data = api.getLastDataByMetricInstance(instances.get(0).getId()).get(instances.get(0).getId());
        assertEquals(1, data.getValues().length);
        return data.getValues()[0];
    }
}
