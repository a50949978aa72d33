/*
 * Runs this node's side of the performance monitor connection, registering an uptime metric and
 * every MetricDefinitionSource bean with the perfmon server once it is reported available. Spring
 * calls afterPropertiesSet to start the client remoting server, updateRuntimeConfiguration
 * supplies the configuration, and afterAieStarted installs a listener whose callback runs
 * perfmonAvailable. perfmonAvailable raises the registration flag, waits for the remoting server
 * to be published, registers the uptime source and waits for it to finish, then submits the main
 * registration asynchronously. A callback on that registration lowers the flag, and destroy closes
 * the server.
 */
package com.bradato.admin.beans;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.spring.AieStartedBean;
import com.bradato.app.config.spring.RuntimeConfigurationAware;
import com.bradato.perfmon.client.api.MetricDefinitionSource;
import com.bradato.perfmon.client.api.MetricValueSource;
import com.bradato.perfmon.client.api.PerfmonNotificationListener;
import com.bradato.perfmon.server.api.PerfmonClientRemotingServer;
import com.bradato.platform.perfmon.api.MetricNameUtils;
import com.bradato.platform.perfmon.api.MetricRegistrar;
import com.bradato.platform.perfmon.model.DerivedMetricDefinition;
import com.bradato.platform.perfmon.model.MetricInstance;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.DefaultEndpoints;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;
import com.bradato.service.ServiceListener;
import com.bradato.util.BradatoLogger;
import com.bradato.util.ObjectUtils;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Bean for connecting to the perfmon server.
 */
public class PerformanceMonitorApiBean implements InitializingBean, DisposableBean, 
                                                  PerfmonNotificationListener, AieStartedBean, 
                                                  RuntimeConfigurationAware{

    private static final BradatoLogger log = BradatoLogger.getLogger(PerformanceMonitorApiBean.class);
    
    /**
     * Runtime configuration pushed in by updateRuntimeConfiguration; registerMetrics and the
     * uptime source both read it, so it must be set before perfmon becomes available.
     */
    private Configuration cfg = null;
    /**
     * The flag is also the monitor that waiters use: perfmonAvailable sets it and the registration
     * callback clears it, each inside a synchronized block followed by notifyAll.
     */
    private final AtomicBoolean registrationInProgress = new AtomicBoolean(false);
    /**
     * Replaced on every registerMetrics call; it holds only the main registration, never the
     * uptime one.
     */
    private Future<Void> registrationFuture = null;
    
    /**
     * Volatile so the polling loop in perfmonAvailable sees the server published by
     * afterPropertiesSet on another thread, and sees null again after destroy.
     */
    private volatile PerfmonClientRemotingServer perfmonClientRemotingServer = null;
    
    /**
     * If a metrics registration is in progress, the return value will be true. It will be false
     * once the registration is complete.
     * @return an AtomicBoolean that indicates if a registration is in progress.
     */
    public AtomicBoolean isRegistrationInProgress() {
        // Returns the shared instance itself rather than its value, so callers can synchronize on
        // it and wait for the notifyAll calls.
        return registrationInProgress;
    }
    
    @Override
    public void perfmonAvailable() {
        // The flag is raised before waiting for the server, so observers see a registration in
        // progress as soon as perfmon is reported.
        synchronized (registrationInProgress) {
            //this value will change to false when the future is done
            registrationInProgress.set(true);
            registrationInProgress.notifyAll();
        }
        
        // Polls every 500 ms until afterPropertiesSet has started and published the server; an
        // interrupt becomes a RuntimeException, which leaves the flag true and nothing registered.
        while(perfmonClientRemotingServer == null){
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
        log.info("Registering metrics from node %s with the performance monitor", Platform.instance.getNodeName());
        // Failures here are only logged, so the main registration below still runs.
        registerUptimeMetric();
        registerMetrics();
    }
    
    /**
     * Returns the future for the metrics registration.
     * @return the future for the metrics registration, or null if a registration task has not been submitted yet.
     */
    public Future<Void> getRegistrationFuture() {
        return registrationFuture;
    }
    
    private void registerUptimeMetric() {
        try {
            Future<Void> future = perfmonClientRemotingServer.registerMetricDefinitionSources(
                    "uptime", 
                    ObjectUtils.newList(
                            new UptimeMetricDefinitionSource()
                    ));
            // Blocking on the future makes the uptime registration finish before the main sources
            // are submitted.
            future.get();
        } catch (ExecutionException e) {
            log.error(PlatformError.UNHANDLED_EXCEPTION, e.getCause(), "Could not register uptime metric");
        } catch (InterruptedException e) {
            log.error(PlatformError.UNHANDLED_EXCEPTION, e, "Interrupted while registering uptime metric");
        }
    }
    
    @com.bradato.util.SuppressWarnings(value = "JLM", justification = "by design")
    private void registerMetrics() {   
        // Collects every MetricDefinitionSource bean from the application context and its ancestor
        // contexts; cfg must be non-null at this point.
        registrationFuture = this.perfmonClientRemotingServer.registerMetricDefinitionSources("main system",
                BeanFactoryUtils.beansOfTypeIncludingAncestors(
                        cfg.getApplicationContext().getBeanFactory(),
                        MetricDefinitionSource.class).values(),
                new Callable<Void>(){
                    @Override
                    public Void call() throws Exception {
                        // The callback passed to the server clears the flag and wakes any thread
                        // waiting on it.
                        synchronized (registrationInProgress) {
                            registrationInProgress.set(false);
                            registrationInProgress.notifyAll();
                        }
                        return null;
                    }
        });
    }
   
    @Override
    public void afterAieStarted() throws BradatoException {
        // Registration is deferred until the MetricRegistrar service is reported available, rather
        // than running at bean start-up.
        ServiceFactory.addServiceListener(MetricRegistrar.class, new ServiceListener() { 
            public void serviceAvailable() {
                perfmonAvailable();
            }
        });
    }
    
    //Non-instance based metrics 
    
    private final class UptimeMetricDefinitionSource implements MetricDefinitionSource {
        
        private final long systemStartTime;
        
        public UptimeMetricDefinitionSource(){
            // The JVM start time, in epoch milliseconds, is captured once, when the source is
            // built.
            this.systemStartTime = ManagementFactory.getRuntimeMXBean().getStartTime();
        }

        public Map<MetricInstance, MetricValueSource> getAvailableMetrics()
                throws BradatoException {
            Map<MetricInstance, MetricValueSource> map = new HashMap<>();
            // The uptime instance is keyed by this node's name, the node's host from the topology,
            // and the base port.
            map.put(MetricNameUtils.getUptimeMetricInstance(Platform.instance.getNodeName(), 
                    cfg.getTopology().getNode(Platform.instance.getNodeName()).getHost(), Platform.instance.baseport()),
                    new MetricValueSource(){

                        @Override
                        public double getValue() {
                            // Example: for a JVM started at 1,000 ms with the clock now at 61,000
                            // ms, the value reported is 60,000.
                            return System.currentTimeMillis() - systemStartTime;
                        }
                
            });
            return map;
        }
        
        /**
         * Returning null means this source has no derived metrics.
         */
        public List<DerivedMetricDefinition> getDerivedMetrics(){return null;}
    }
    
    @Override
    public void updateRuntimeConfiguration(Configuration runtimeCfg) {
        this.cfg = runtimeCfg;
    }    
    
    @Override
    public void afterPropertiesSet() throws Exception {
        // Each link of the chain is checked, so a missing configuration, topology or perfmon
        // server config yields a null host instead of an exception.
        String host = cfg == null ? null :
            cfg.getTopology() == null ? null :
                cfg.getTopology().getPerfmonServerCfg() == null ? null :
                    cfg.getTopology().getPerfmonServerCfg().getHost();
        // The server listens on this node's base port plus the perfmon remote client offset.
        PerfmonClientRemotingServer remotingServer = new PerfmonClientRemotingServer(Platform.instance.baseport() + 
                DefaultEndpoints.Ports.PERFMON_REMOTE_CLIENT_OFFSET.getOffset(), host);
        remotingServer.start();
        // The field is assigned only after start(), so the polling loop never picks up a server
        // that has not been started.
        perfmonClientRemotingServer = remotingServer;

    }

    public void destroy() throws Exception {
        perfmonClientRemotingServer.close();
        // Cleared so that a later perfmonAvailable call waits until a new server is published.
        perfmonClientRemotingServer = null;
    }
}
